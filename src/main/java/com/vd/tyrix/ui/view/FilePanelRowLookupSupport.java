package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

final class FilePanelRowLookupSupport {
    /**
     * The first row that is not "..", or -1.
     */
    int firstSelectableViewRow(FilePanelItemView itemView) {
        int count = itemView == null ? 0 : itemView.itemCount();
        for (int row = 0; row < count; row++) {
            if (!rowTargetsParentEntry(itemView, row)) {
                return row;
            }
        }
        return -1;
    }

    FileItem itemAtViewRow(FilePanelItemView itemView, int row) {
        if (itemView == null || row < 0 || row >= itemView.itemCount()) {
            return null;
        }
        return itemView.itemAt(row);
    }

    boolean rowTargetsParentEntry(FilePanelItemView itemView, int row) {
        FileItem item = itemAtViewRow(itemView, row);
        return item != null && "..".equals(item.name());
    }

    /**
     * Where moves start without a cursor: the top row, or -1 for an empty list.
     */
    int initialCursorViewRow(FilePanelItemView itemView) {
        return itemView == null || itemView.itemCount() == 0 ? -1 : 0;
    }
}
