/*
 * Tests FilePanel and its FilePanelCursorController on a folder holding one subfolder and three
 * files of 1, 2 and 3 bytes. View row 0 is the ".." parent row; folders come next, then files in
 * name order regardless of case, giving .., dir, a.txt, b.txt, C.txt. The tests cover sorting,
 * keyboard and mouse marking, the summary text, refresh, entering and leaving folders, and the
 * icon grid. Key presses are simulated by looking up the action bound to a keystroke in the focus
 * component's ancestor input map and calling it with a null event.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePanelTest {
    @TempDir
    Path root;

    /**
     * Gathers status messages from the panel; the refresh test expects exactly one after a failed
     * navigation.
     */
    private final List<String> status = new ArrayList<>();
    private FilePanel panel;
    private FilePanelCursorController cursor;

    @BeforeEach
    void setUp() throws IOException {
        Files.createDirectory(root.resolve("dir"));
        Files.writeString(root.resolve("b.txt"), "bb");
        Files.writeString(root.resolve("a.txt"), "a");
        Files.writeString(root.resolve("C.txt"), "ccc");
        panel = new FilePanel(PanelLocationAccessPolicy.ALLOW_ALL, status::add);
        cursor = panel.cursorController();
        // Asserted so every test starts from the known listing and row numbers.
        assertTrue(panel.navigateToLocation(location(root)));
    }

    @Test
    void listsParentRowThenFoldersThenFilesByName() {
        assertEquals(List.of("..", "dir", "a.txt", "b.txt", "C.txt"), names());
        // With this sort state the files come in reverse name order while ".." and the folder keep
        // their places at the top.
        panel.setSortState(new FileTableSortState(1, false));
        assertEquals(List.of("..", "dir", "C.txt", "b.txt", "a.txt"), names());
    }

    /**
     * The cursor may rest on ".." but it is never marked: toggling there only advances to row 1.
     * Marking a.txt and b.txt yields "Marked 2 of 4 entries, 3 B": four entries leave out "..",
     * and 1 + 2 bytes make 3 B.
     */
    @Test
    void keyboardMovesAndMarksNeverTakeTheParentRow() {
        assertEquals(0, cursor.currentViewRow());
        cursor.toggleSelectionAndAdvance();
        assertTrue(panel.markedItems().isEmpty());
        assertEquals(1, cursor.currentViewRow());
        cursor.moveCursorDown();
        cursor.toggleSelectionAndAdvance();
        cursor.toggleSelectionAndAdvance();
        assertEquals(List.of("a.txt", "b.txt"), marked());
        assertEquals("Marked 2 of 4 entries, 3 B", panel.summaryText());
        // After the toggles the cursor is on row 4, the last one, so page down and right in the
        // details table both leave it there.
        cursor.moveCursorPageDown();
        assertEquals(4, cursor.currentViewRow());
        cursor.moveCursorRight();
        assertEquals(4, cursor.currentViewRow());
        cursor.moveCursorToTopRow();
        assertEquals(0, cursor.currentViewRow());
        // selectFirstRow goes to row 1, skipping the parent row, and selectAllEntries marks the
        // four real entries only.
        cursor.selectFirstRow();
        assertEquals(1, cursor.currentViewRow());
        cursor.selectAllEntries();
        assertEquals(List.of("dir", "a.txt", "b.txt", "C.txt"), marked());
        // From C.txt at row 4, extending up twice marks rows 2 to 4; from row 0, extending up
        // leaves only dir marked.
        cursor.selectLastRow();
        cursor.extendSelectionUp();
        cursor.extendSelectionUp();
        assertEquals(List.of("a.txt", "b.txt", "C.txt"), marked());
        cursor.moveCursorToTopRow();
        cursor.extendSelectionUp();
        assertEquals(List.of("dir"), marked());
    }

    /**
     * Every mark change reaches the state listener at once, even when the cursor does not move.
     * C.txt alone gives "Marked 1 of 4 entries, 3 B"; after Insert and Shift+Down, and after a
     * plain click on row 4 following select-all, the latest summary again shows one 3-byte mark. A
     * click on ".." clears all marks, leaving "4 entries".
     */
    @Test
    void changedMarksShowAtOnceWhereTheCursorStays() {
        List<String> shown = new ArrayList<>();
        JComponent table = panel.focusComponent();
        cursor.selectLastRow();
        panel.setStateChangeListener(() -> shown.add(panel.summaryText()));
        cursor.toggleSelectionAndAdvance();
        assertEquals(List.of("Marked 1 of 4 entries, 3 B"), shown);
        cursor.moveCursorUp();
        press(table, KeyEvent.VK_INSERT);
        binding(table, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK)).actionPerformed(null);
        assertEquals("Marked 1 of 4 entries, 3 B", shown.get(shown.size() - 1));
        cursor.selectAllEntries();
        cursor.applySelectionAtViewRow(4, false, false);
        assertEquals("Marked 1 of 4 entries, 3 B", shown.get(shown.size() - 1));
        cursor.moveCursorToTopRow();
        cursor.applySelectionAtViewRow(0, false, false);
        assertEquals("4 entries", shown.get(shown.size() - 1));
    }

    /**
     * The second argument toggles a row into the marks (a.txt plus C.txt), the third extends from
     * the last clicked row (1 to 3: dir, a.txt, b.txt) and moves the cursor to the clicked row; a
     * plain click on ".." clears the marks.
     */
    @Test
    void mouseClicksReplaceToggleAndExtendMarks() {
        cursor.applySelectionAtViewRow(2, false, false);
        cursor.applySelectionAtViewRow(4, true, false);
        assertEquals(List.of("a.txt", "C.txt"), marked());
        cursor.applySelectionAtViewRow(1, false, false);
        cursor.applySelectionAtViewRow(3, false, true);
        assertEquals(List.of("dir", "a.txt", "b.txt"), marked());
        assertEquals(3, cursor.currentViewRow());
        cursor.applySelectionAtViewRow(0, false, false);
        assertTrue(panel.markedItems().isEmpty());
        assertEquals(0, cursor.currentViewRow());
    }

    /**
     * Row 1 is dir; the empty folder lists only "..", and going up puts the cursor back on dir
     * instead of row 0.
     */
    @Test
    void enteringAFolderAndGoingUpPutsTheCursorOnIt() throws IOException {
        cursor.moveCursorDown();
        panel.openItemAtCursor();
        assertEquals(location(root.resolve("dir")).displayPath(), panel.getCurrentLocation().displayPath());
        assertEquals(List.of(".."), names());
        panel.navigateUp();
        assertEquals(root.toAbsolutePath().toString(), panel.getCurrentLocation().displayPath());
        assertEquals("dir", panel.itemAtCursor().name());
    }

    /**
     * Row 3 is b.txt. The new a0.txt pushes b.txt to row 4, yet refresh keeps both mark and cursor
     * on it, so they follow the item, not the row. Once b.txt is deleted the cursor lands on
     * C.txt, the entry that came after it.
     */
    @Test
    void refreshKeepsMarksAndCursorButAFailedListingKeepsThePanel() throws IOException {
        cursor.applySelectionAtViewRow(3, false, false);
        Files.writeString(root.resolve("a0.txt"), "new");
        assertTrue(panel.refresh());
        assertEquals(List.of("b.txt"), marked());
        assertEquals("b.txt", panel.itemAtCursor().name());
        Files.delete(root.resolve("b.txt"));
        assertTrue(panel.refresh());
        assertEquals("C.txt", panel.itemAtCursor().name());

        // A missing folder fails to list: navigation returns false, the panel keeps its folder,
        // and one status message is added.
        assertFalse(panel.navigateToLocation(location(root.resolve("missing"))));
        assertEquals(root.toAbsolutePath().toString(), panel.getCurrentLocation().displayPath());
        assertEquals(1, status.size());
    }

    /**
     * The grid uses the same key bindings and keeps the mark on a.txt. Up and Down step by the
     * number of columns, here two: Up from a.txt at index 2 reaches index 0, and Down from dir at
     * index 1 reaches b.txt at index 3. Home, Right and Enter then open dir, and a second toggle
     * returns to DETAILS with a JTable.
     */
    @Test
    void iconGridTakesTheSameKeysStepsDownByColumnsAndKeepsCursorAndMarks() {
        cursor.applySelectionAtViewRow(2, false, false);
        panel.toggleViewMode();
        JComponent grid = panel.focusComponent();
        assertTrue(grid instanceof FilePanelIconGridItemView);
        grid.getParent().setSize(2 * 124 + 10, 400);
        assertEquals(List.of("a.txt"), marked());
        press(grid, KeyEvent.VK_UP);
        assertEquals(0, cursor.currentViewRow());
        press(grid, KeyEvent.VK_RIGHT);
        press(grid, KeyEvent.VK_DOWN);
        assertEquals("b.txt", panel.itemAtCursor().name());
        press(grid, KeyEvent.VK_INSERT);
        assertEquals(List.of("a.txt", "b.txt"), marked());
        press(grid, KeyEvent.VK_HOME);
        press(grid, KeyEvent.VK_RIGHT);
        press(grid, KeyEvent.VK_ENTER);
        assertEquals(location(root.resolve("dir")).displayPath(), panel.getCurrentLocation().displayPath());
        panel.toggleViewMode();
        assertEquals(FilePanelViewMode.DETAILS, panel.viewMode());
        assertTrue(panel.focusComponent() instanceof JTable);
    }

    /**
     * No action is bound to Shift+Delete in the panel's ancestor input map, so the panel does not
     * handle that key.
     */
    @Test
    void shiftDeleteIsLeftToTheWindowsPermanentDelete() {
        assertNull(binding(panel.focusComponent(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK)));
    }

    /**
     * The bound action is invoked directly with a null event; no focus or real key event is
     * involved.
     */
    private static void press(JComponent view, int keyCode) {
        binding(view, KeyStroke.getKeyStroke(keyCode, 0)).actionPerformed(null);
    }

    /**
     * The Shift+Delete test expects this to yield null when the keystroke has no binding.
     */
    private static Action binding(JComponent view, KeyStroke keyStroke) {
        return view.getActionMap().get(view.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke));
    }

    /**
     * Also used by PanelHostTest through a static import.
     */
    static PanelLocation location(Path path) {
        return EntryProviders.local().locationForPath(path);
    }

    /**
     * Walks the view from the top and stops once moveCursorDown leaves the same item under the
     * cursor, which happens only on the last row. It needs at least one row and leaves the cursor
     * on the last one.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        cursor.moveCursorToTopRow();
        for (FileItem item = panel.itemAtCursor(); ; ) {
            names.add(item.name());
            cursor.moveCursorDown();
            if (panel.itemAtCursor() == item) {
                return names;
            }
            item = panel.itemAtCursor();
        }
    }

    private List<String> marked() {
        return panel.markedItems().stream().map(FileItem::name).toList();
    }
}
