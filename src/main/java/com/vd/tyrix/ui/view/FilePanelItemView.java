package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import javax.swing.TransferHandler;

/**
 * The component that shows a panel's items in one view mode, addressed by view index.
 */
interface FilePanelItemView {
    int itemCount();

    FileItem itemAt(int viewIndex);

    /**
     * Indexes moved by Up and Down: 1 in a table, the number of columns in a grid.
     */
    int verticalStep();

    /**
     * Indexes moved by Left and Right; 0 turns sideways moves off.
     */
    int horizontalStep();

    int pageStep();

    void repaintViewIndex(int viewIndex);

    void scrollToViewIndex(int viewIndex);

    int dropViewIndex(TransferHandler.TransferSupport support);
}
