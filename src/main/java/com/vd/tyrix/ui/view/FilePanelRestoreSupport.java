/*
 * Remembers an entry name and a view row, and later moves the cursor model back onto them once the
 * list behind the current item view has changed. The remember methods only record. restoreCursor
 * searches for the name, picks a fallback row, moves the cursor and records the result again.
 * ensureCurrentRowPresent runs a restore only when the cursor model reports no current row.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.util.function.Supplier;

/**
 * Remembers the name under the cursor so that the cursor finds it again after a reload.
 */
final class FilePanelRestoreSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelCursorModel cursorModel;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private String rememberedName;
    /**
     * -1 means no row is remembered, so a restore falls back to the lookup's initial row.
     */
    private int rememberedRow = -1;

    FilePanelRestoreSupport(Supplier<FilePanelItemView> itemViewSupplier,
                            FilePanelCursorModel cursorModel,
                            FilePanelRowLookupSupport rowLookupSupport) {
        this.itemViewSupplier = itemViewSupplier;
        this.cursorModel = cursorModel;
        this.rowLookupSupport = rowLookupSupport;
    }

    void rememberCursorAtViewRow(int row) {
        // A row outside the list gives a null item, so the name is cleared while the row is still
        // kept for the clamped fallback.
        FileItem item = rowLookupSupport.itemAtViewRow(itemViewSupplier.get(), row);
        rememberedName = item == null ? null : item.name();
        rememberedRow = row;
    }

    void rememberName(String name) {
        rememberedName = name;
        rememberedRow = -1;
    }

    /**
     * Puts the cursor on the remembered name, else on the remembered row clamped into the list,
     * else on the first row.
     */
    void restoreCursor() {
        FilePanelItemView itemView = itemViewSupplier.get();
        int count = itemView == null ? 0 : itemView.itemCount();
        int target = -1;
        // A linear scan by exact name, where the first match wins if names repeat.
        for (int row = 0; row < count && rememberedName != null; row++) {
            if (rememberedName.equals(itemView.itemAt(row).name())) {
                target = row;
                break;
            }
        }
        if (target < 0 && count > 0) {
            // For example, with 5 items and remembered row 7 the cursor lands on row 4.
            target = rememberedRow < 0 ? rowLookupSupport.initialCursorViewRow(itemView) : Math.min(rememberedRow, count - 1);
        }
        // For an empty list the target stays -1, which moves the cursor model to no row.
        cursorModel.moveTo(target);
        if (target >= 0) {
            // Recording the final row keeps the name and row in step with where the cursor ended
            // up.
            rememberCursorAtViewRow(target);
        }
    }

    void ensureCurrentRowPresent() {
        FilePanelItemView itemView = itemViewSupplier.get();
        if (cursorModel.currentViewRow(itemView == null ? 0 : itemView.itemCount()) < 0) {
            restoreCursor();
        }
    }
}
