/*
 * Stores the cursor's view row, starting at -1. It reports that row only while it is below the
 * item count the caller passes in.
 */
package com.vd.tyrix.ui.view;

final class FilePanelCursorModel {
    private int currentViewRow = -1;

    int currentViewRow(int itemCount) {
        if (currentViewRow < 0 || currentViewRow >= itemCount) {
            return -1;
        }
        return currentViewRow;
    }

    boolean isCurrentRow(int row, int itemCount) {
        if (row < 0) {
            return false;
        }
        return row == currentViewRow(itemCount);
    }

    void moveTo(int row) {
        currentViewRow = row;
    }
}
