/*
 * Holds one pending pointer selection until it is consumed: setting null stores NONE, and
 * consuming returns the held value and resets it to NONE, so each pending value is handed out
 * once.
 */
package com.vd.tyrix.ui.view;

/**
 * Holds the selection a mouse press left for its release.
 */
final class FilePanelPointerState {
    private PendingPointerSelection pendingSelection = PendingPointerSelection.NONE;

    void pendingSelection(PendingPointerSelection pendingSelection) {
        this.pendingSelection = pendingSelection == null ? PendingPointerSelection.NONE : pendingSelection;
    }

    PendingPointerSelection consumePendingSelection() {
        PendingPointerSelection pending = pendingSelection;
        pendingSelection = PendingPointerSelection.NONE;
        return pending;
    }
}
