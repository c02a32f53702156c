/*
 * Shows one folder as a single list of rows that both the details table and the icon grid read
 * through the FilePanelItemView interface. Navigating lists the location through its provider,
 * rebuilds the rows with an optional ".." row first, sorts them and then puts the cursor back by
 * position or by name. The cursor, selection, restore and drop helpers all get the current view
 * through a supplier, so switching views needs no rewiring. Keys and mouse handling are installed
 * on both views, and changes go out through listener callbacks that default to doing nothing.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One folder listing: a table of entries, or a grid of icons, with a ".." row, folders first, its
 * own cursor and marks, and drag and drop.
 */
public class FilePanel extends JPanel {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Foreground of marked entries; on the cursor row of the active panel the renderer uses yellow
     * instead.
     */
    private static final Color MARK_COLOR = new Color(0xD0, 0x30, 0x30);

    /**
     * A random id made per panel instance; nothing here stores it.
     */
    private final String panelId = UUID.randomUUID().toString();
    private final PanelLocationAccessPolicy accessPolicy;
    private final Consumer<String> statusSink;
    /**
     * The one backing list for both views, in display order: an optional ".." row at index 0, then
     * folders, then files, each group sorted by sortState. View indexes are indexes into this
     * list.
     */
    private final List<FileItem> rows = new ArrayList<>();
    private FileTableSortState sortState = FileTableSortState.defaults();
    private final FileTableModel tableModel = new FileTableModel();
    private final JTable table = new JTable(tableModel);
    private final JLabel pathLabel = new JLabel(" ");
    private final FilePanelItemView tableView = new TableItemView();
    private final ItemRenderer gridRenderer = new ItemRenderer();
    /**
     * The grid draws each item with its own ItemRenderer acting as the table's name column (column
     * 0), so icons, colours and bold marks look as they do in the table; it reads the same rows
     * list, so rows.get(index) stays in range.
     */
    private final FilePanelIconGridItemView iconGrid = new FilePanelIconGridItemView(rows,
            index -> (JLabel) gridRenderer.getTableCellRendererComponent(table, rows.get(index).name(), false, false, index, 0),
            new FilePanelThumbnailProvider());
    private final JScrollPane tableScroll = new JScrollPane(table);
    private final JScrollPane gridScroll = new JScrollPane(iconGrid);
    /**
     * The view that keys, cursor moves and the helpers act on; it changes only in viewMode.
     */
    private FilePanelItemView itemView = tableView;
    private final FilePanelCursorModel cursorModel = new FilePanelCursorModel();
    private final FilePanelRowLookupSupport rowLookup = new FilePanelRowLookupSupport();
    private final FilePanelPointerState pointerState = new FilePanelPointerState();
    private final FilePanelSelectionSupport selection;
    private final FilePanelRestoreSupport restore;
    private final FilePanelCursorController cursor;
    private final FilePanelState panelState = new FilePanelState();
    private final FilePanelDropSupport dropSupport;
    private FilePanelViewMode viewMode = FilePanelViewMode.DETAILS;
    private boolean active;
    private Consumer<PanelLocation> displayedLocationListener = location -> { };
    private Runnable activationListener = () -> { };
    private Runnable stateChangeListener = () -> { };
    private Runnable pathActionStateListener = () -> { };

    public FilePanel(PanelLocationAccessPolicy accessPolicy, Consumer<String> statusSink) {
        super(new BorderLayout());
        this.accessPolicy = accessPolicy == null ? PanelLocationAccessPolicy.ALLOW_ALL : accessPolicy;
        this.statusSink = statusSink == null ? message -> { } : statusSink;
        // The helpers are built after statusSink has its default, since dropSupport takes it; each
        // reads itemView through a supplier and so follows later view switches.
        selection = new FilePanelSelectionSupport(() -> itemView, this::cursorRow);
        restore = new FilePanelRestoreSupport(() -> itemView, cursorModel, rowLookup);
        cursor = new FilePanelCursorController(() -> itemView, rowLookup, cursorModel, selection, restore,
                this::refreshSummaryAndRepaint, this::fireStateChanged);
        dropSupport = new FilePanelDropSupport(() -> itemView, rowLookup, panelState, this::operationTargetItems,
                this::currentLocationSupportsMutation, this.statusSink);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The JTable's own selection is switched off: cursor and marks are kept in cursorModel and
        // selection and drawn by ItemRenderer.
        table.setRowSelectionAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        // Registered for Object, which covers all three columns because the model's values are
        // strings and it declares no column classes.
        table.setDefaultRenderer(Object.class, new ItemRenderer());
        table.getColumnModel().getColumn(0).setPreferredWidth(300);
        table.getColumnModel().getColumn(1).setPreferredWidth(80);
        table.getColumnModel().getColumn(2).setPreferredWidth(130);
        pathLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        pathLabel.setOpaque(true);
        add(pathLabel, BorderLayout.NORTH);
        add(tableScroll, BorderLayout.CENTER);
        // Drops land on a row, which TableItemView.dropViewIndex reads back as the target entry.
        table.setDropMode(DropMode.ON);
        // Tells the grid about each scroll or resize of its viewport, so it can react to which
        // items are now visible.
        gridScroll.getViewport().addChangeListener(event -> iconGrid.visibleItemsChanged());
        installKeys(table);
        installKeys(iconGrid);
        // Each view maps a point to a view index in its own way; a negative result is treated as a
        // press outside any item.
        installMouse(table, table::rowAtPoint);
        installMouse(iconGrid, iconGrid::indexAt);
        installHeaderSort();
    }

    public String panelId() {
        return panelId;
    }

    public PanelLocation getCurrentLocation() {
        return panelState.currentLocation();
    }

    public FileTableSortState sortState() {
        return sortState;
    }

    public FilePanelViewMode viewMode() {
        return viewMode;
    }

    /**
     * Shows the items as a table or as an icon grid; the cursor, marks and keys stay.
     */
    void viewMode(FilePanelViewMode viewMode) {
        // Read before the swap, because removing the focused scroll pane takes the focus away; it
        // is handed to the new view only if the old one had it.
        boolean focused = focusComponent().isFocusOwner();
        this.viewMode = viewMode == null ? FilePanelViewMode.DETAILS : viewMode;
        boolean icons = this.viewMode == FilePanelViewMode.ICONS;
        itemView = icons ? iconGrid : tableView;
        remove(icons ? tableScroll : gridScroll);
        add(icons ? gridScroll : tableScroll, BorderLayout.CENTER);
        // validate is needed after remove and add so the new scroll pane is laid out before
        // scrolling to the cursor.
        validate();
        repaint();
        itemView.scrollToViewIndex(cursorRow());
        if (focused) {
            focusComponent().requestFocusInWindow();
        }
    }

    /**
     * Switches between the details table and the icon grid (Ctrl+I).
     */
    public void toggleViewMode() {
        viewMode(viewMode == FilePanelViewMode.ICONS ? FilePanelViewMode.DETAILS : FilePanelViewMode.ICONS);
    }

    public void setSortState(FileTableSortState sortState) {
        this.sortState = sortState == null ? FileTableSortState.defaults() : sortState;
        // The name under the cursor is taken before sorting and looked up again afterwards, so the
        // cursor stays on the same entry at its new row instead of staying at the old index.
        String cursorName = itemNameAt(cursorRow());
        sortRows();
        restore.rememberName(cursorName);
        restore.restoreCursor();
        // Besides the table, this refreshes the grid and the header arrows (see FileTableModel).
        tableModel.fireTableDataChanged();
        fireStateChanged();
    }

    /**
     * The component that takes the keyboard focus.
     */
    public JComponent focusComponent() {
        return viewMode == FilePanelViewMode.ICONS ? iconGrid : table;
    }

    public void setActive(boolean active) {
        this.active = active;
        // A null background falls back to the label's default look for an inactive panel.
        pathLabel.setBackground(active ? UIManager.getColor("Table.selectionBackground") : null);
        pathLabel.setForeground(active ? UIManager.getColor("Table.selectionForeground") : UIManager.getColor("Label.foreground"));
        table.repaint();
        iconGrid.repaint();
    }

    /**
     * Lets entries be dragged out of this panel and dropped into it; drops run through the actions.
     */
    void setActions(FilePanelActions actions) {
        FilePanelTransferHandler handler = dropSupport.createTransferHandler(actions, () -> activationListener.run());
        table.setTransferHandler(handler);
        iconGrid.setTransferHandler(handler);
    }

    /**
     * Deletes the temporary files exported for drags from this panel; for when it closes.
     */
    void shutdown() {
        dropSupport.shutdown();
    }

    void setDisplayedLocationListener(Consumer<PanelLocation> listener) {
        displayedLocationListener = listener == null ? location -> { } : listener;
    }

    void setActivationListener(Runnable listener) {
        activationListener = listener == null ? () -> { } : listener;
    }

    void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener == null ? () -> { } : listener;
    }

    void setPathActionStateListener(Runnable listener) {
        pathActionStateListener = listener == null ? () -> { } : listener;
    }

    /**
     * Lists the location and shows it. Returns false when the policy refuses it or it cannot be
     * listed; the panel then stays where it was.
     */
    public boolean navigateToLocation(PanelLocation location) {
        // A null location, which refresh passes before the first listing, is refused without a
        // message.
        if (location == null || !accessPolicy.requireOpen(location)) {
            return false;
        }
        List<FileItem> listed;
        try {
            listed = location.provider().list(location, true);
        } catch (IOException | RuntimeException ex) {
            // Checked and unchecked listing errors alike become a status message; nothing has been
            // changed yet, so the panel keeps the folder it showed.
            statusSink.accept(I18n.tr("status.cannot_open", location.displayPath(), ex.getMessage()));
            return false;
        }
        PanelLocation previous = panelState.currentLocation();
        // Same location means the same provider id and display path, not the same object, so a
        // refresh counts as the same place.
        boolean sameLocation = previous != null && Objects.equals(previous.providerId(), location.providerId())
                && Objects.equals(previous.displayPath(), location.displayPath());
        // Remembered before the rows are replaced. On a refresh this position is what the cursor
        // returns to; on a new location it is replaced below by the name of the entry that leads
        // back to the previous folder, so going up from /a/b to /a puts the cursor on "b".
        restore.rememberCursorAtViewRow(cursorRow());
        showItems(location, listed);
        if (!sameLocation) {
            // Marks are dropped only when the location really changes; a refresh keeps them.
            selection.clearExplicitSelection();
            restore.rememberName(previous == null ? null : nameOfItemLeadingTo(previous));
        }
        restore.restoreCursor();
        tableModel.fireTableDataChanged();
        // A negative cursor row is clamped to the first row.
        cursor.moveCursorToVisibleRow(Math.max(0, cursorRow()));
        fireStateChanged();
        displayedLocationListener.accept(location);
        return true;
    }

    /**
     * Lists the current location again, keeping the cursor and the marks.
     */
    public boolean refresh() {
        // Returns false and does nothing before the first listing.
        return navigateToLocation(panelState.currentLocation());
    }

    public void navigateUp() {
        PanelLocation location = panelState.currentLocation();
        // A location without a parent, such as a root, leaves the panel unchanged.
        PanelLocation parent = location == null ? null : location.provider().parentOf(location);
        if (parent != null) {
            navigateToLocation(parent);
        }
    }

    /**
     * Opens the entry under the cursor when it leads somewhere (a folder or "..").
     */
    public void openItemAtCursor() {
        FileItem item = rowLookup.itemAtViewRow(itemView, cursorRow());
        // Entries without a navigation target, such as plain files, are not opened here.
        if (item != null && item.navigationTarget() != null) {
            navigateToLocation(item.navigationTarget());
        }
    }

    /**
     * The marked entries, or the entry under the cursor when nothing is marked; never "..".
     */
    public List<FileItem> operationTargetItems() {
        List<FileItem> marked = selection.markedItems();
        if (!marked.isEmpty()) {
            return marked;
        }
        FileItem item = rowLookup.itemAtViewRow(itemView, cursorRow());
        // ".." is left out so that an operation never acts on the parent folder.
        return item == null || "..".equals(item.name()) ? List.of() : List.of(item);
    }

    public List<FileItem> markedItems() {
        return selection.markedItems();
    }

    public FileItem itemAtCursor() {
        return rowLookup.itemAtViewRow(itemView, cursorRow());
    }

    /**
     * Moves the cursor to the next entry after the given one that the test accepts, going on from
     * the top when wrapToFirst is set (so the given entry comes last); null when none is accepted
     * or the given entry is not listed here any more, and the cursor stays.
     */
    public FileItem moveCursorToNext(FileItem current, Predicate<FileItem> accepted, boolean wrapToFirst) {
        // The current entry must not be null. Its row is found by comparing entries; if it is no
        // longer listed, start ends at count and the loop below never runs.
        int count = itemView.itemCount();
        int start = 0;
        while (start < count && !Objects.equals(rowLookup.itemAtViewRow(itemView, start).entry(), current.entry())) {
            start++;
        }
        // Visits at most count rows beginning right after start; with wrapping, row % count runs
        // past the end to the top, and the last step reaches start itself. Example: count 5, start
        // 3, wrapping: rows 4, 0, 1, 2, 3. Without wrapping, reaching the end returns null.
        for (int step = 1, row = start + 1; start < count && step <= count; step++, row++) {
            if (row >= count && !wrapToFirst) {
                return null;
            }
            FileItem item = rowLookup.itemAtViewRow(itemView, row % count);
            if (accepted.test(item)) {
                cursor.moveCursorToVisibleRow(row % count);
                return item;
            }
        }
        return null;
    }

    /**
     * "Marked 2 of 10 entries, 1.5 KB", or the entry count when nothing is marked.
     */
    public String summaryText() {
        // The ".." row is not counted as an entry.
        int entries = (int) rows.stream().filter(item -> !"..".equals(item.name())).count();
        List<FileItem> marked = selection.markedItems();
        if (marked.isEmpty()) {
            return I18n.tr("status.entries", entries);
        }
        // Negative sizes, such as the -1 of the ".." row, add nothing to the total.
        long bytes = marked.stream().mapToLong(item -> Math.max(0L, item.sizeBytes())).sum();
        return I18n.tr("status.marked", marked.size(), entries, FileFormatters.formatSize(bytes));
    }

    public void refreshPathActionState() {
        pathActionStateListener.run();
    }

    FilePanelCursorController cursorController() {
        return cursor;
    }

    private void showItems(PanelLocation location, List<FileItem> listed) {
        panelState.currentLocation(location);
        pathLabel.setText(location.displayPath());
        rows.clear();
        PanelLocation parent = location.provider().parentOf(location);
        if (parent != null) {
            // The ".." row is added only when the provider reports a parent, so a root has none;
            // it is a directory leading to that parent, with size -1.
            rows.add(FileItem.from(null, parent, "..", -1L, null, "", true));
        }
        rows.addAll(listed);
        // Sorting runs after ".." is added; sortRows keeps it first.
        sortRows();
    }

    private void sortRows() {
        // The ".." row is taken out of the sort so it stays first for every column and direction;
        // it is recognised only at index 0 and by its name.
        List<FileItem> parentRow = rows.isEmpty() || !"..".equals(rows.get(0).name()) ? List.of() : List.of(rows.get(0));
        List<FileItem> entries = new ArrayList<>(rows.subList(parentRow.size(), rows.size()));
        // Folders come before files in both directions: the directory key is reversed (true before
        // false) and is never flipped, while the column comparator that follows does flip with the
        // direction.
        entries.sort(Comparator.comparing(FileItem::directory).reversed().thenComparing(columnComparator()));
        rows.clear();
        rows.addAll(parentRow);
        rows.addAll(entries);
    }

    private Comparator<FileItem> columnComparator() {
        Comparator<FileItem> byName = Comparator.comparing(FileItem::name, String.CASE_INSENSITIVE_ORDER);
        Comparator<FileItem> comparator = switch (sortState.column()) {
            // Equal sizes fall back to the name, so the order stays stable between refreshes.
            case 1 -> Comparator.comparingLong(FileItem::sizeBytes).thenComparing(byName);
            // Missing dates sort first when ascending and, since the whole comparator is reversed,
            // last when descending.
            case 2 -> Comparator.comparing(FileItem::modifiedAt, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(byName);
            default -> byName;
        };
        // Reversing also reverses the name tie-break, so descending by size lists equal sizes Z to
        // A.
        return sortState.ascending() ? comparator : comparator.reversed();
    }

    private String nameOfItemLeadingTo(PanelLocation location) {
        for (FileItem item : rows) {
            PanelLocation target = item.navigationTarget();
            // ".." is skipped: after entering a subfolder its ".." row leads to the previous
            // folder, and that match is ignored so the cursor is not placed on it by name.
            if (!"..".equals(item.name()) && target != null
                    && Objects.equals(target.providerId(), location.providerId())
                    && Objects.equals(target.displayPath(), location.displayPath())) {
                return item.name();
            }
        }
        return null;
    }

    private String itemNameAt(int row) {
        FileItem item = rowLookup.itemAtViewRow(itemView, row);
        return item == null ? null : item.name();
    }

    private boolean currentLocationSupportsMutation() {
        PanelLocation location = panelState.currentLocation();
        // Drops into this panel are offered only when its provider allows changes at the current
        // location.
        return location != null && location.provider().supports(location, EntryCapability.MUTATE);
    }

    private int cursorRow() {
        // The row count is passed so the model can relate its stored row to the current number of
        // rows.
        return cursorModel.currentViewRow(rows.size());
    }

    /**
     * Both views are repainted whichever one is shown, since the hidden one draws the same rows
     * when it is switched back in.
     */
    private void refreshSummaryAndRepaint() {
        table.repaint();
        iconGrid.repaint();
        fireStateChanged();
    }

    private void fireStateChanged() {
        stateChangeListener.run();
    }

    private void installKeys(JComponent view) {
        // Bindings in this map work while the focus is in the view or in any component inside it;
        // each view has its own input and action maps.
        InputMap keys = view.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "cursorUp", cursor::moveCursorUp);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "cursorDown", cursor::moveCursorDown);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "cursorLeft", cursor::moveCursorLeft);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "cursorRight", cursor::moveCursorRight);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "cursorPageUp", cursor::moveCursorPageUp);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "cursorPageDown", cursor::moveCursorPageDown);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "cursorTop", cursor::moveCursorToTopRow);
        // Ctrl+Home and plain Home run different cursor actions.
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK), "cursorFirstEntry", cursor::selectFirstRow);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "cursorLast", cursor::selectLastRow);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "extendUp", cursor::extendSelectionUp);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "extendDown", cursor::extendSelectionDown);
        // Insert and Space both toggle the mark on the cursor entry and move on.
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "toggleMark", cursor::toggleSelectionAndAdvance);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleMarkSpace", cursor::toggleSelectionAndAdvance);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "markAll", cursor::selectAllEntries);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openEntry", this::openItemAtCursor);
        bind(view, keys, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "navigateUp", this::navigateUp);
        // Tab and Shift+Tab are left to the window, which switches panels, and F8 and Shift+Delete
        // to its deletes.
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
        // "none" has no action in the action map, so the key is hidden from any inherited binding
        // and is not consumed, and it passes on to the window.
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), "none");
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "none");
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "none");
        // Tab is also blocked in the table's map for the focused component, which Swing consults
        // before the ancestor map.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "none");
    }

    private void bind(JComponent view, InputMap keys, KeyStroke keyStroke, String name, Runnable action) {
        keys.put(keyStroke, name);
        // The action name doubles as the action map key, so each key stroke reaches its own
        // action.
        view.getActionMap().put(name, new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Press, release and double click on a view; a drag from an item starts drag and drop, and the
     * marks a press left for its release stay as they are.
     */
    private void installMouse(JComponent view, ToIntFunction<Point> indexAt) {
        MouseAdapter mouse = new MouseAdapter() {
            // Where the left button went down on an item; null when no drag may start. Each view
            // gets its own adapter and so its own origin.
            private Point dragOrigin;

            @Override
            public void mousePressed(MouseEvent event) {
                // Any press activates the panel and focuses the view, even outside an item or with
                // another button.
                activationListener.run();
                view.requestFocusInWindow();
                int row = indexAt.applyAsInt(event.getPoint());
                dragOrigin = null;
                // Other buttons and presses outside any item change neither cursor nor marks, and
                // with dragOrigin null no drag can start.
                if (!SwingUtilities.isLeftMouseButton(event) || row < 0) {
                    return;
                }
                dragOrigin = event.getPoint();
                // Meta counts like Control, so Command-click toggles marks on macOS.
                boolean toggle = event.isControlDown() || event.isMetaDown();
                boolean range = event.isShiftDown();
                // A plain press on a marked entry keeps the marks until release, so that they can be
                // dragged together.
                if (!toggle && !range && selection.isMarked(rows.get(row))) {
                    // The pending selection is applied on release; if a drag starts first it is
                    // consumed, so all marked entries are dragged together.
                    pointerState.pendingSelection(new PendingPointerSelection(row, false, false, false));
                    cursor.moveCursorToVisibleRow(row);
                    return;
                }
                // Toggle and range presses, and plain presses on unmarked entries, change the
                // marks at once.
                cursor.applySelectionAtViewRow(row, toggle, range);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    cursor.applyPendingPointerSelection(pointerState);
                }
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                // A drag starts only once the pointer has moved past the platform threshold and a
                // transfer handler is set, which happens in setActions.
                if (dragOrigin != null && view.getTransferHandler() != null
                        && dragOrigin.distance(event.getPoint()) > DragSource.getDragThreshold()) {
                    // Cleared so that one press starts at most one drag.
                    dragOrigin = null;
                    pointerState.consumePendingSelection();
                    view.getTransferHandler().exportAsDrag(view, event, TransferHandler.COPY);
                }
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // A double click opens only when it hits the cursor row, which the first click of
                // the pair has already moved to that item.
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2
                        && indexAt.applyAsInt(event.getPoint()) == cursorRow()) {
                    openItemAtCursor();
                }
            }
        };
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);
    }

    private void installHeaderSort() {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int column = table.columnAtPoint(event.getPoint());
                if (column >= 0) {
                    // Clicking the sorted column flips the direction; any other column starts
                    // ascending. Example: by name ascending, clicking name gives name descending,
                    // clicking size gives size ascending.
                    setSortState(new FileTableSortState(column,
                            sortState.column() != column || !sortState.ascending()));
                }
            }
        });
    }

    private final class FileTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // Column indexes 0 to 2 are the ones FileTableSortState uses: name, size and date.
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            String name = I18n.tr(switch (column) {
                case 1 -> "column.size";
                case 2 -> "column.date";
                default -> "column.name";
            });
            // The sorted column's header gets an up arrow when ascending and a down arrow when
            // descending.
            return column == sortState.column() ? name + (sortState.ascending() ? " \u25b2" : " \u25bc") : name;
        }

        @Override
        public Object getValueAt(int row, int column) {
            FileItem item = rows.get(row);
            return switch (column) {
                // Folders show a fixed text instead of a size.
                case 1 -> item.directory() ? I18n.tr("column.size_directory") : FileFormatters.formatSize(item.sizeBytes());
                case 2 -> item.modifiedAt() == null ? "" : DATE_FORMAT.format(item.modifiedAt());
                default -> item.name();
            };
        }

        @Override
        public void fireTableDataChanged() {
            // Also refreshes the grid, and sets each header value again because columns keep the
            // header value they were given and a data change does not renew it; this keeps the
            // sort arrows current.
            super.fireTableDataChanged();
            iconGrid.itemsChanged();
            table.getTableHeader().repaint();
            for (int column = 0; column < getColumnCount(); column++) {
                table.getColumnModel().getColumn(column).setHeaderValue(getColumnName(column));
            }
        }
    }

    private final class ItemRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // False is passed for selected and focused so the default highlight never shows;
            // colours come from the cursor and mark state below.
            super.getTableCellRendererComponent(table, value, false, false, row, column);
            FileItem item = rows.get(row);
            boolean current = cursorModel.isCurrentRow(row, rows.size());
            boolean marked = selection.isMarked(item) && !"..".equals(item.name());
            setBackground(current
                    ? UIManager.getColor(active ? "Table.selectionBackground" : "Table.selectionInactiveBackground")
                    : table.getBackground());
            Color foreground = current ? UIManager.getColor(active ? "Table.selectionForeground" : "Table.selectionInactiveForeground")
                    : table.getForeground();
            // A marked entry is yellow on the active cursor row and MARK_COLOR elsewhere; ".."
            // never shows as marked.
            setForeground(marked ? (current && active ? Color.YELLOW : MARK_COLOR) : foreground);
            // The super call resets the font to the table's each time, so deriving bold here does
            // not build up across calls.
            setFont(marked ? getFont().deriveFont(Font.BOLD) : getFont());
            setHorizontalAlignment(column == 1 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            // Only the name column gets a folder or file icon; the grid draws items as column 0
            // and so gets it too.
            setIcon(column == 0 ? UIManager.getIcon(item.directory() ? "FileView.directoryIcon" : "FileView.fileIcon") : null);
            return this;
        }
    }

    private final class TableItemView implements FilePanelItemView {
        @Override
        public int itemCount() {
            return rows.size();
        }

        @Override
        public FileItem itemAt(int viewIndex) {
            return rows.get(viewIndex);
        }

        /**
         * Steps are in view indexes: one row down is +1, and with one item per row there is no
         * side neighbour, reported as 0.
         */
        @Override
        public int verticalStep() {
            return 1;
        }

        @Override
        public int horizontalStep() {
            return 0;
        }

        @Override
        public int pageStep() {
            // Example: 400 pixels visible at row height 20 gives 20 - 1 = 19 rows per page; the
            // result is at least 1, and the inner max avoids dividing by zero.
            return Math.max(1, table.getVisibleRect().height / Math.max(1, table.getRowHeight()) - 1);
        }

        @Override
        public void repaintViewIndex(int viewIndex) {
            if (viewIndex >= 0 && viewIndex < rows.size()) {
                // The union of the first and last cell rectangles covers the whole row.
                table.repaint(table.getCellRect(viewIndex, 0, true).union(table.getCellRect(viewIndex, 2, true)));
            }
        }

        @Override
        public void scrollToViewIndex(int viewIndex) {
            table.scrollRectToVisible(table.getCellRect(viewIndex, 0, true));
        }

        @Override
        public int dropViewIndex(TransferHandler.TransferSupport support) {
            // The row under a table drop, or -1 for any other kind of drop location.
            return support.getDropLocation() instanceof JTable.DropLocation location ? location.getRow() : -1;
        }
    }
}
