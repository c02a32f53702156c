/*
 * Turns keyboard, pointer and select-all commands into cursor moves and selection changes on a
 * file panel's item view. The view is fetched from the supplier on every call, so a missing view
 * counts as zero items and most commands do nothing. Every cursor move ends in
 * moveCursorToVisibleRow, which bounds-checks the row, may clear the range anchor, stores the row
 * in the cursor model and restore support, repaints and scrolls. Selection changes run
 * refreshSummaryAndRepaint before the cursor moves, and notifyStateChanged fires only when the
 * cursor row actually changes.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.util.function.Supplier;

final class FilePanelCursorController {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelCursorModel cursorModel;
    private final FilePanelSelectionSupport selectionSupport;
    private final FilePanelRestoreSupport restoreSupport;
    private final Runnable refreshSummaryAndRepaint;
    private final Runnable notifyStateChanged;

    FilePanelCursorController(Supplier<FilePanelItemView> itemViewSupplier,
                              FilePanelRowLookupSupport rowLookupSupport,
                              FilePanelCursorModel cursorModel,
                              FilePanelSelectionSupport selectionSupport,
                              FilePanelRestoreSupport restoreSupport,
                              Runnable refreshSummaryAndRepaint,
                              Runnable notifyStateChanged) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.cursorModel = cursorModel;
        this.selectionSupport = selectionSupport;
        this.restoreSupport = restoreSupport;
        // Null callbacks become no-ops so later code can run them without null checks.
        this.refreshSummaryAndRepaint = refreshSummaryAndRepaint == null ? () -> { } : refreshSummaryAndRepaint;
        this.notifyStateChanged = notifyStateChanged == null ? () -> { } : notifyStateChanged;
    }

    /**
     * Gives -1 when no cursor is set or the stored row no longer fits, e.g. stored row 7 after the
     * list shrank to 5 items.
     */
    int currentViewRow() {
        return cursorModel.currentViewRow(itemCount());
    }

    void selectFirstRow() {
        // A negative lookup result means no selectable row, and the cursor is left where it is.
        int firstSelectableRow = rowLookupSupport.firstSelectableViewRow(itemView());
        if (firstSelectableRow >= 0) {
            moveCursorToVisibleRow(firstSelectableRow);
        }
    }

    void moveCursorToTopRow() {
        if (itemCount() > 0) {
            moveCursorToVisibleRow(0);
        }
    }

    void selectLastRow() {
        int lastVisibleRow = itemCount() - 1;
        if (lastVisibleRow >= 0) {
            moveCursorToVisibleRow(lastVisibleRow);
        }
    }

    void moveCursorUp() {
        moveCursorVertically(-1);
    }

    void moveCursorDown() {
        moveCursorVertically(1);
    }

    void moveCursorLeft() {
        moveCursorHorizontally(-1);
    }

    void moveCursorRight() {
        moveCursorHorizontally(1);
    }

    void extendSelectionUp() {
        extendSelectionVertically(-1);
    }

    void extendSelectionDown() {
        extendSelectionVertically(1);
    }

    void moveCursorPageUp() {
        moveCursorBy(-pageRowStep());
    }

    void moveCursorPageDown() {
        moveCursorBy(pageRowStep());
    }

    /**
     * Toggles the cursor row unless it is the ".." entry, then steps one row down; min keeps the
     * last row in place, e.g. row 4 of 5 items gives min(5, 4) = 4.
     */
    void toggleSelectionAndAdvance() {
        int row = currentViewRow();
        if (row < 0 || row >= itemCount()) {
            return;
        }
        FileItem item = rowLookupSupport.itemAtViewRow(itemView(), row);
        if (item != null && !"..".equals(item.name())) {
            selectionSupport.toggleExplicitSelectionAtViewRow(row);
            refreshSummaryAndRepaint.run();
        }
        int nextRow = Math.min(row + 1, itemCount() - 1);
        moveCursorToVisibleRow(nextRow);
    }

    /**
     * With no items only the selection is cleared; otherwise rows 0 to count-1 are selected and
     * the restore support is asked for a current row if none is set.
     */
    void selectAllEntries() {
        if (itemCount() == 0) {
            selectionSupport.clearExplicitSelection();
            return;
        }
        selectionSupport.setExplicitSelectionForInterval(0, itemCount() - 1, false);
        if (currentViewRow() < 0) {
            restoreSupport.ensureCurrentRowPresent();
        }
        refreshSummaryAndRepaint.run();
    }

    void applyPendingPointerSelection(FilePanelPointerState pointerState) {
        // The pending selection is consumed before it is checked, so an out-of-range one is
        // dropped, not retried.
        PendingPointerSelection pendingSelection = pointerState.consumePendingSelection();
        if (!pendingSelection.isValidFor(itemCount())) {
            return;
        }
        if (pendingSelection.isCursorOnly()) {
            applyPointerCursorMove(pendingSelection.viewRow());
            return;
        }
        applySelectionAtViewRow(pendingSelection.viewRow(), pendingSelection.toggleSelection(), pendingSelection.extendSelection());
    }

    void applyPointerCursorMove(int viewIndex) {
        selectionSupport.clearExplicitSelection();
        moveCursorToVisibleRow(viewIndex);
    }

    /**
     * A click on the parent entry clears the selection instead of selecting it. Range clicks keep
     * the anchor, passing false, so later range clicks extend from the same start. Toggle and
     * plain clicks reset the anchor.
     */
    void applySelectionAtViewRow(int row, boolean toggleSelection, boolean rangeSelection) {
        if (row < 0 || row >= itemCount()) {
            return;
        }
        if (rowLookupSupport.rowTargetsParentEntry(itemView(), row)) {
            selectionSupport.clearExplicitSelection();
            refreshSummaryAndRepaint.run();
            moveCursorToVisibleRow(row);
            return;
        }
        if (rangeSelection) {
            selectionSupport.extendExplicitSelectionToViewRow(row, toggleSelection);
            refreshSummaryAndRepaint.run();
            moveCursorToVisibleRow(row, false);
            return;
        }
        if (toggleSelection) {
            selectionSupport.toggleExplicitSelectionAtViewRow(row);
            refreshSummaryAndRepaint.run();
            moveCursorToVisibleRow(row);
            return;
        }
        selectionSupport.setExplicitSelectionToViewRow(row);
        refreshSummaryAndRepaint.run();
        moveCursorToVisibleRow(row);
    }

    void moveCursorToVisibleRow(int row) {
        moveCursorToVisibleRow(row, true);
    }

    /**
     * Only the range paths pass false, so the anchor set by an earlier click survives their moves.
     */
    private void moveCursorToVisibleRow(int row, boolean clearRangeAnchor) {
        if (row < 0 || row >= itemCount()) {
            return;
        }
        if (clearRangeAnchor) {
            selectionSupport.clearRangeSelectionAnchor();
        }
        moveCurrentRowTo(row);
        scrollToViewRow(row);
    }

    private void moveCursorVertically(int direction) {
        FilePanelItemView itemView = itemView();
        // The step is at least 1, so a view reporting 0 or less still moves one row.
        int verticalStep = itemView == null ? 1 : Math.max(1, itemView.verticalStep());
        moveCursorBy(direction < 0 ? -verticalStep : verticalStep);
    }

    private void moveCursorBy(int delta) {
        if (itemCount() == 0) {
            return;
        }
        int currentRow = currentViewRow();
        // With no cursor set, movement starts from the lookup's initial row; if that is negative
        // too, nothing moves.
        if (currentRow < 0) {
            currentRow = rowLookupSupport.initialCursorViewRow(itemView());
        }
        if (currentRow < 0) {
            return;
        }
        // Clamped to 0..count-1: from row 3 with a page step of 10 and 8 items, the target is
        // min(13, 7) = 7.
        int targetRow = Math.max(0, Math.min(currentRow + delta, itemCount() - 1));
        moveCursorToVisibleRow(targetRow);
    }

    private void extendSelectionVertically(int direction) {
        if (itemCount() == 0) {
            return;
        }
        int currentRow = currentViewRow();
        if (currentRow < 0) {
            currentRow = rowLookupSupport.initialCursorViewRow(itemView());
        }
        if (currentRow < 0) {
            return;
        }
        // Upward extension stops at the first selectable row; if there is none, the floor is 0.
        int firstSelectableRow = rowLookupSupport.firstSelectableViewRow(itemView());
        if (firstSelectableRow < 0) {
            firstSelectableRow = 0;
        }
        FilePanelItemView itemView = itemView();
        int verticalStep = itemView == null ? 1 : Math.max(1, itemView.verticalStep());
        int delta = direction < 0 ? -verticalStep : verticalStep;
        // Example: first selectable row 1, cursor on row 1, step 1 upward gives max(1, min(0,
        // count-1)) = 1, so the cursor stays.
        int targetRow = Math.max(firstSelectableRow, Math.min(currentRow + delta, itemCount() - 1));
        selectionSupport.extendExplicitSelectionToViewRow(targetRow, false);
        refreshSummaryAndRepaint.run();
        moveCursorToVisibleRow(targetRow, false);
    }

    /**
     * Unlike vertical moves, a target outside the list is ignored rather than clamped: row 2 with
     * step 4 moving left gives -2 and nothing happens.
     */
    private void moveCursorHorizontally(int direction) {
        FilePanelItemView itemView = itemView();
        if (itemView == null || itemView.itemCount() == 0) {
            return;
        }
        int currentRow = currentViewRow();
        if (currentRow < 0) {
            currentRow = rowLookupSupport.initialCursorViewRow(itemView);
        }
        int horizontalStep = itemView.horizontalStep();
        // A horizontal step of 0 or less means the view has no horizontal movement.
        if (currentRow < 0 || horizontalStep <= 0) {
            return;
        }
        int targetRow = currentRow + (direction < 0 ? -horizontalStep : horizontalStep);
        if (targetRow < 0 || targetRow >= itemView.itemCount()) {
            return;
        }
        moveCursorToVisibleRow(targetRow);
    }

    private int pageRowStep() {
        FilePanelItemView itemView = itemView();
        // Without a view the page step falls back to 10.
        return itemView == null ? 10 : itemView.pageStep();
    }

    /**
     * An unchanged row returns early, so there is no repaint or notification for a no-op move.
     * Otherwise both the old and the new row are repainted.
     */
    private void moveCurrentRowTo(int row) {
        int previous = currentViewRow();
        if (previous == row) {
            return;
        }
        cursorModel.moveTo(row);
        restoreSupport.rememberCursorAtViewRow(row);
        repaintViewRow(previous);
        repaintViewRow(row);
        notifyStateChanged.run();
    }

    private void repaintViewRow(int row) {
        FilePanelItemView itemView = itemView();
        if (itemView != null) {
            itemView.repaintViewIndex(row);
        }
    }

    private void scrollToViewRow(int row) {
        FilePanelItemView itemView = itemView();
        if (itemView != null) {
            itemView.scrollToViewIndex(row);
        }
    }

    private int itemCount() {
        FilePanelItemView itemView = itemView();
        return itemView == null ? 0 : itemView.itemCount();
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
