package com.vd.txviewer.swing;

import java.awt.Dimension;

/**
 * Marks a renderer or viewer component whose window is sized to its content rather than to the
 * host's default viewer size.
 */
public interface ViewerContentSizePreference {
    /**
     * Returns the content size the viewer window should get.
     *
     * @param defaultContentSize the component's own preferred size
     * @return that size unless the implementation adjusts it
     */
    default Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        return defaultContentSize;
    }
}
