package com.vd.txviewer;

import java.util.Objects;

/** Final renderer selection for a probed source. */
public record ViewerSelection(ViewerRenderer renderer, ViewerProbe probe) {
    /**
     * Both parts are required. Null throws NullPointerException.
     */
    public ViewerSelection {
        renderer = Objects.requireNonNull(renderer, "renderer");
        probe = Objects.requireNonNull(probe, "probe");
    }
}
