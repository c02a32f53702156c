package com.vd.txviewer;

/**
 * Optional contract for confirming that a viewer may close.
 */
public interface ViewerCloseGuard {

    /**
     * Decides whether the viewer may close.
     *
     * @return whether closing may continue
     */
    boolean confirmViewerClose();
}
