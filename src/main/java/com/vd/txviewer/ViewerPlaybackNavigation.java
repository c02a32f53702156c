package com.vd.txviewer;

/**
 * Optional application contract for playback navigation.
 */
public interface ViewerPlaybackNavigation {

    /**
     * Fallback when no navigation is configured: it never advances and returns false whatever
     * wrapToFirst is.
     */
    ViewerPlaybackNavigation NONE = wrapToFirst -> false;

    /**
     * Advances to the next playback entry.
     *
     * @param wrapToFirst whether to wrap from the last entry to the first
     * @return {@code true} when playback advanced
     */
    boolean advanceToNext(boolean wrapToFirst);
}
