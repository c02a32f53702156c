/*
 * Decides whether a panel may open a location. By default every location is allowed, and
 * requireOpen defers to canOpen.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

public interface PanelLocationAccessPolicy {
    /**
     * Relies only on the defaults, so it permits every location.
     */
    PanelLocationAccessPolicy ALLOW_ALL = new PanelLocationAccessPolicy() {
    };

    default boolean canOpen(PanelLocation location) {
        return true;
    }

    default boolean requireOpen(PanelLocation location) {
        return canOpen(location);
    }
}
