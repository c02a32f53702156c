package com.vd.txviewer;

/**
 * Optional application contract for background playback.
 */
public interface ViewerBackgroundControl {

    /**
     * No-op fallback that ViewerContext substitutes for null: it reports unavailable and both
     * actions do nothing, so callers need no null checks.
     */
    ViewerBackgroundControl NONE = new ViewerBackgroundControl() {
        @Override
        public boolean available() {
            return false;
        }

        @Override
        public void sendToBackground() {
        }

        @Override
        public void updatePlaybackActive(boolean playbackActive) {
        }
    };

    /**
     * Whether background playback is available.
     *
     * @return {@code true} when playback can be sent to the background
     */
    boolean available();

    /**
     * Sends the current playback to the background.
     */
    void sendToBackground();

    /**
     * Notifies the hosting application about viewer playback activity.
     *
     * @param playbackActive whether playback is currently active
     */
    void updatePlaybackActive(boolean playbackActive);
}
