package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

/**
 * One tab of a panel host: its panel, where it is, its title and its history.
 */
final class PanelTabSession {
    private final FilePanel panel;
    private final PanelLocationHistory history = new PanelLocationHistory();
    private final String storedLocation;
    private PanelLocation currentLocation;
    private String title;
    private PendingHistoryNavigation pendingNavigation;

    PanelTabSession(FilePanel panel, PanelLocation currentLocation, String storedLocation) {
        this.panel = panel;
        this.currentLocation = currentLocation;
        this.storedLocation = storedLocation;
    }

    FilePanel panel() {
        return panel;
    }

    PanelLocation currentLocation() {
        return currentLocation;
    }

    void currentLocation(PanelLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    String title() {
        return title;
    }

    void title(String title) {
        this.title = title;
    }

    PanelLocationHistory history() {
        return history;
    }

    PendingHistoryNavigation pendingNavigation() {
        return pendingNavigation;
    }

    void pendingNavigation(PendingHistoryNavigation pendingNavigation) {
        this.pendingNavigation = pendingNavigation;
    }

    /**
     * The path the tab shows, or the stored text it was opened with while it has no location.
     */
    String persistedLocation() {
        return currentLocation == null ? storedLocation : currentLocation.displayPath();
    }
}
