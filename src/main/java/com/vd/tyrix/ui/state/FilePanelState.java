package com.vd.tyrix.ui.state;

import com.vd.tyrix.vfs.PanelLocation;

/**
 * What a file panel shows, shared with the helpers that act on it.
 */
public final class FilePanelState {
    private PanelLocation currentLocation;

    /**
     * The location the panel shows, or null before its first listing.
     */
    public PanelLocation currentLocation() {
        return currentLocation;
    }

    public void currentLocation(PanelLocation currentLocation) {
        this.currentLocation = currentLocation;
    }
}
