package com.vd.tyrix.ui.view;

/**
 * A mouse selection decided on press and applied on release. NONE is valid for no list.
 */
record PendingPointerSelection(int viewRow, boolean toggleSelection, boolean extendSelection, boolean cursorOnly) {
    static final PendingPointerSelection NONE = new PendingPointerSelection(-1, false, false, false);

    boolean isValidFor(int itemCount) {
        return viewRow >= 0 && viewRow < itemCount;
    }

    boolean isCursorOnly() {
        return cursorOnly;
    }
}
