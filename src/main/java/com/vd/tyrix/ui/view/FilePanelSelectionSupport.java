package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Explicit marks, kept apart from the cursor and held by entry name so that they survive a
 * refresh. The parent row ".." is never marked. A range runs from the anchor, or from the cursor
 * when there is no anchor.
 */
final class FilePanelSelectionSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final IntSupplier cursorRowSupplier;
    private final Set<String> markedNames = new LinkedHashSet<>();
    private int rangeAnchorRow = -1;

    FilePanelSelectionSupport(Supplier<FilePanelItemView> itemViewSupplier, IntSupplier cursorRowSupplier) {
        this.itemViewSupplier = itemViewSupplier;
        this.cursorRowSupplier = cursorRowSupplier;
    }

    void toggleExplicitSelectionAtViewRow(int row) {
        FileItem item = markableItem(row);
        if (item != null && !markedNames.remove(item.name())) {
            markedNames.add(item.name());
        }
    }

    void clearExplicitSelection() {
        markedNames.clear();
    }

    /**
     * Marks the rows first..last; with keepExisting false the other marks are dropped first.
     */
    void setExplicitSelectionForInterval(int first, int last, boolean keepExisting) {
        if (!keepExisting) {
            markedNames.clear();
        }
        for (int row = Math.min(first, last); row <= Math.max(first, last); row++) {
            FileItem item = markableItem(row);
            if (item != null) {
                markedNames.add(item.name());
            }
        }
    }

    /**
     * Marks the range from the anchor to the row; keepExisting (Ctrl+Shift) adds it to the marks.
     */
    void extendExplicitSelectionToViewRow(int row, boolean keepExisting) {
        if (rangeAnchorRow < 0) {
            int cursorRow = cursorRowSupplier.getAsInt();
            rangeAnchorRow = cursorRow < 0 ? row : cursorRow;
        }
        setExplicitSelectionForInterval(rangeAnchorRow, row, keepExisting);
    }

    void setExplicitSelectionToViewRow(int row) {
        markedNames.clear();
        toggleExplicitSelectionAtViewRow(row);
        rangeAnchorRow = row;
    }

    void clearRangeSelectionAnchor() {
        rangeAnchorRow = -1;
    }

    boolean isMarked(FileItem item) {
        return item != null && markedNames.contains(item.name());
    }

    /**
     * The marked items in view order; names that are no longer listed are left out.
     */
    List<FileItem> markedItems() {
        List<FileItem> items = new ArrayList<>();
        FilePanelItemView itemView = itemViewSupplier.get();
        for (int row = 0; itemView != null && row < itemView.itemCount(); row++) {
            if (isMarked(itemView.itemAt(row)) && !"..".equals(itemView.itemAt(row).name())) {
                items.add(itemView.itemAt(row));
            }
        }
        return items;
    }

    private FileItem markableItem(int row) {
        FilePanelItemView itemView = itemViewSupplier.get();
        if (itemView == null || row < 0 || row >= itemView.itemCount()) {
            return null;
        }
        FileItem item = itemView.itemAt(row);
        return item == null || "..".equals(item.name()) ? null : item;
    }
}
