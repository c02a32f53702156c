package com.vd.txviewer;

/**
 * Playback control exposed by viewers.
 */
public interface ViewerPlaybackControl {

    void togglePlayback();

    void pausePlayback();

    void resumePlayback();

    /**
     * Step sizes and limits are left to the implementation; neither method takes an amount.
     */
    void increaseVolume();

    void decreaseVolume();
}
