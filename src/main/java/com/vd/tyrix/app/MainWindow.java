/*
 * Builds the main file-manager frame. The left and right PanelHost sit in a split pane, which
 * shares a CardLayout with the terminal and editor workspaces, and the frame adds a toolbar, a
 * status row and two menu bars. Controllers are built here and given method references such as
 * activePanel, otherLocation and refreshPanels, so each action uses the panel that is active at
 * the moment it runs. Three pieces of state are shared: activeHost, shownCard and
 * editorMenuStates. activate changes the active host and refreshes the Back and Forward buttons.
 * showCard swaps the centre card and the menu bar. Window-level keys check shownCard and do
 * nothing while the editor is shown. Tabs are restored for each side when the window is built and
 * saved when it closes.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.compare.FileCompareController;
import com.vd.tyrix.app.controller.ApplicationTerminalLauncher;
import com.vd.tyrix.app.controller.ContainerSessionController;
import com.vd.tyrix.app.controller.ContainerUnlockPolicy;
import com.vd.tyrix.app.controller.DirectoryCompareController;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.RemoteConnectionController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.editor.EntryTextEditorService;
import com.vd.tyrix.app.editor.TextEditorWorkspaceController;
import com.vd.tyrix.app.favorites.FavoriteLocationController;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.operations.TextConversionController;
import com.vd.tyrix.app.recipes.RecipesController;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.app.viewer.ViewerWindow;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelActions;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.ui.view.PanelLocationHistoryEntry;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The main window: menus, toolbar, the left and right panel hosts and the status bar.
 */
public final class MainWindow extends JFrame {
    /**
     * These card names are used both with the CardLayout and in the shownCard comparisons in
     * showCard and bindWindowKey.
     */
    private static final String PANELS_CARD = "panels";
    private static final String TERMINAL_CARD = "terminal";
    private static final String EDITOR_CARD = "editor";
    private final JLabel statusBar = new JLabel(" ");
    /**
     * Both hosts and every controller report through this sink, so all of their messages end up in
     * the one status label.
     */
    private final Consumer<String> statusSink = statusBar::setText;
    /** Holds a button for each viewer sent to the background, which brings it back. */
    private final JPanel backgroundViewers = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
    private final JToolBar toolBar = new JToolBar();
    private final AppDialogService dialogService = new AppDialogService();
    /**
     * One unlock policy is shared by both hosts.
     */
    private final ContainerUnlockPolicy containerUnlockPolicy = new ContainerUnlockPolicy(this, dialogService);
    private final PanelHost leftHost = new PanelHost(statusSink, containerUnlockPolicy);
    private final PanelHost rightHost = new PanelHost(statusSink, containerUnlockPolicy);
    private final PanelPersistenceService panelPersistenceService = new PanelPersistenceService();
    /**
     * One limiter is shared by file operations, remote connections and recipes. The constructor
     * loads its limits before handing it to any of them.
     */
    private final TransferBandwidthLimiter bandwidthLimiter = new TransferBandwidthLimiter();
    private final ActivityJobManager activityJobManager = new ActivityJobManager(statusSink);
    /**
     * This final field is assigned in the constructor, after the bandwidth limits are loaded.
     */
    private final FileOperationController fileOperationController;
    private final JButton backButton = new JButton(I18n.tr("menu.go.back"));
    private final JButton forwardButton = new JButton(I18n.tr("menu.go.forward"));
    /**
     * The left host starts as active, and windowOpened activates it once the window is shown.
     */
    private PanelHost activeHost = leftHost;
    private final JPanel cards = new JPanel(new CardLayout());
    private final TerminalWorkspaceController terminalWorkspace = new TerminalWorkspaceController();
    private final FileEntryActionsController fileEntryActions =
            new FileEntryActionsController(new ApplicationTerminalLauncher(terminalWorkspace), statusSink);
    private final TextEditorWorkspaceController editor =
            new TextEditorWorkspaceController(this, dialogService, statusSink, this::refreshPanels);
    private final EntryTextEditorService editorFiles = new EntryTextEditorService();
    /**
     * Maps each editor menu item to the check that enables it, so refreshEditorMenu can update all
     * of them in one pass.
     */
    private final Map<JMenuItem, BooleanSupplier> editorMenuStates = new LinkedHashMap<>();
    private final JMenuBar panelsMenuBar;
    private final JMenuBar editorMenuBar;
    /**
     * bindWindowKey reads this to keep the panel keys quiet while the editor card is shown.
     */
    private String shownCard = PANELS_CARD;

    public MainWindow() {
        super(I18n.tr("app.title"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        for (PanelHost host : new PanelHost[] {leftHost, rightHost}) {
            // Activating either host makes it the active one.
            host.setActivationListener(() -> activate(host));
            // A host's state changes refresh the toolbar and status only when they come from the
            // active host.
            host.setStateChangeListener(() -> {
                if (host == activeHost) {
                    refreshActiveState();
                }
            });
        }
        // The transfer limits come from user preferences and are 0L when a key is absent.
        Preferences settings = Preferences.userRoot().node("com/vd/tyrix/settings");
        bandwidthLimiter.updateLimits(new TransferBandwidthSettings(settings.getLong("transfer.download", 0L),
                settings.getLong("transfer.upload", 0L)));
        // The settings folder is ".tyrix" inside the user's home directory.
        fileOperationController = new FileOperationController(this, toolBar, dialogService, bandwidthLimiter,
                Path.of(System.getProperty("user.home"), ".tyrix"), this::refreshPanels, statusSink,
                activityJobManager);
        // The same copy and move handlers go to both hosts.
        FilePanelActions panelActions = new FilePanelActions(fileOperationController::copy, fileOperationController::move);
        leftHost.setPanelActions(panelActions);
        rightHost.setPanelActions(panelActions);
        // Both sides restore their tabs before the split pane is built around the hosts.
        restoreTabs("left", leftHost);
        restoreTabs("right", rightHost);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftHost, rightHost);
        // A weight of 0.5 gives each side half of any extra width when the window is resized.
        split.setResizeWeight(0.5);
        // F6 and F8 are the window's move and delete, not the split pane's own keys.
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        toolBar.setFloatable(false);
        // Each toolbar action reads activeHost when clicked, not when the button is made.
        toolBar.add(toolButton(backButton, () -> activeHost.navigateBack()));
        toolBar.add(toolButton(forwardButton, () -> activeHost.navigateForward()));
        toolBar.add(toolButton(new JButton(I18n.tr("menu.go.up")), () -> activePanel().navigateUp()));
        toolBar.add(toolButton(new JButton(I18n.tr("menu.commands.refresh")), () -> activeHost.refresh()));

        JPanel root = new JPanel(new BorderLayout());
        root.add(toolBar, BorderLayout.NORTH);
        cards.add(split, PANELS_CARD);
        cards.add(terminalWorkspace.component(), TERMINAL_CARD);
        // The terminal workspace shows its card through this presenter and goes back to the panels
        // through the closer.
        terminalWorkspace.setWorkspacePresenter(() -> showCard(TERMINAL_CARD));
        terminalWorkspace.setWorkspaceCloser(() -> showCard(PANELS_CARD));
        cards.add(editor.component(), EDITOR_CARD);
        // The editor gets only a presenter; its Escape menu item is how it goes back to the
        // panels.
        editor.setWorkspacePresenter(() -> showCard(EDITOR_CARD));
        root.add(cards, BorderLayout.CENTER);
        JPanel statusRow = new JPanel(new BorderLayout());
        statusRow.add(statusBar, BorderLayout.CENTER);
        statusRow.add(backgroundViewers, BorderLayout.EAST);
        root.add(statusRow, BorderLayout.SOUTH);
        setContentPane(root);
        // Both menu bars are built up front. The panels bar is installed first, and showCard swaps
        // the two.
        panelsMenuBar = buildMenuBar();
        editorMenuBar = buildEditorMenuBar();
        setJMenuBar(panelsMenuBar);
        // Tab swaps the active side. Because it goes through bindWindowKey, it does nothing while
        // the editor is shown.
        bindWindowKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "switchPanel",
                () -> activate(activeHost == leftHost ? rightHost : leftHost));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // With EXIT_ON_CLOSE, listeners run before the JVM exits, so both sides' tabs are
                // saved and both hosts shut down on the way out.
                panelPersistenceService.saveTabs("left", leftHost.persistedTabs());
                panelPersistenceService.saveTabs("right", rightHost.persistedTabs());
                leftHost.shutdown();
                rightHost.shutdown();
            }

            @Override
            public void windowOpened(WindowEvent event) {
                // Once the window is visible, focus moves into the active panel.
                activate(activeHost);
            }
        });
        // The window starts at 1100 by 700 and is centred on the screen because it is placed
        // relative to null.
        setSize(1100, 700);
        setLocationRelativeTo(null);
    }

    private void restoreTabs(String side, PanelHost host) {
        PanelHost.PersistedTabs tabs = panelPersistenceService.loadTabs(side);
        // When there are no saved tabs, the side opens one tab at the user's home directory with
        // the default sort and the details view.
        if (tabs == null) {
            host.openTab(EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home"))),
                    FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
        } else {
            // Saved tabs are mapped back to locations by the persistence service's resolver.
            host.restoreTabs(tabs, panelPersistenceService::resolveStoredLocation);
        }
    }

    private JMenuBar buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu(I18n.tr("menu.file"));
        // The remote controller gets activePanel as a method reference, so connections open in
        // whichever panel is active at the time.
        RemoteConnectionController remote = new RemoteConnectionController(this, this::activePanel, dialogService,
                bandwidthLimiter, statusSink);
        file.add(menuItem("menu.file.connect_sftp", null, remote::connectSftp));
        file.add(menuItem("menu.file.transfer_limits", null, remote::editTransferLimits));
        file.addSeparator();
        // Exit sends WINDOW_CLOSING instead of exiting directly, so the tab saving and shutdown in
        // windowClosing still run.
        file.add(menuItem("menu.file.exit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
                () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        menuBar.add(file);

        JMenu commands = new JMenu(I18n.tr("menu.commands"));
        // Copy and Move take the active panel's target items and location, with the other side's
        // current location as the destination.
        commands.add(menuItem("menu.commands.copy", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                () -> fileOperationController.copy(activePanel().operationTargetItems(), activeLocation(), otherLocation())));
        commands.add(menuItem("menu.commands.move", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
                () -> fileOperationController.move(activePanel().operationTargetItems(), activeLocation(), otherLocation())));
        // A single delete action backs both the F8 menu item and the Delete window key. The false
        // argument is what separates it from the Shift+Delete item below, which passes true.
        Runnable delete = () -> fileOperationController.delete(activePanel().operationTargetItems(), activeLocation(), false);
        commands.add(menuItem("menu.commands.delete", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), delete));
        // Delete is a window key, so it also stays quiet while the editor is shown.
        bindWindowKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", delete);
        commands.add(menuItem("menu.commands.delete_permanently", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK),
                () -> fileOperationController.delete(activePanel().operationTargetItems(), activeLocation(), true)));
        commands.add(menuItem("menu.commands.timestamp", null,
                () -> fileOperationController.changeTimestamp(activePanel().operationTargetItems(), activeLocation())));
        FileCompareController fileCompare = new FileCompareController(this, dialogService, statusSink);
        // Comparing files uses the marked items and the item at the cursor in the active panel,
        // plus the other side's location.
        commands.add(menuItem("menu.commands.compare_files", null, () -> fileCompare.compare(activePanel().markedItems(),
                activePanel().itemAtCursor(), otherLocation())));
        TextConversionController textConversion = new TextConversionController(this, dialogService, statusSink,
                this::refreshPanels);
        commands.add(menuItem("menu.commands.convert_text", null,
                () -> textConversion.convert(activePanel().operationTargetItems())));
        commands.addSeparator();
        commands.add(menuItem("menu.commands.swap", KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK),
                this::swapPanels));
        commands.add(menuItem("menu.commands.toggle_icons", KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK),
                () -> activePanel().toggleViewMode()));
        commands.add(menuItem("menu.commands.refresh", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK),
                () -> activeHost.refresh()));
        commands.add(menuItem("menu.commands.terminal", null,
                () -> fileEntryActions.openTerminalHere(activePanel().getCurrentLocation())));
        commands.add(menuItem("menu.commands.show_panels",
                KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                () -> showCard(PANELS_CARD)));
        commands.add(menuItem("menu.commands.show_terminals",
                KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                terminalWorkspace::showWorkspace));
        // View, Hex view and Edit image open the same viewer window and differ only in the two
        // boolean flags.
        commands.add(menuItem("menu.commands.view", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                () -> ViewerWindow.open(this, activePanel(), false, false, this::refreshPanels, backgroundViewers)));
        commands.add(menuItem("menu.commands.view_hex", KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK),
                () -> ViewerWindow.open(this, activePanel(), true, false, this::refreshPanels, backgroundViewers)));
        commands.add(menuItem("menu.commands.edit_image", null,
                () -> ViewerWindow.open(this, activePanel(), false, true, this::refreshPanels, backgroundViewers)));
        commands.add(menuItem("menu.commands.edit", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), this::editItemAtCursor));
        commands.add(menuItem("menu.commands.new_file", KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.SHIFT_DOWN_MASK),
                this::newFileInActiveFolder));
        commands.add(menuItem("menu.commands.show_editor",
                KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                editor::showEditorWorkspace));
        // The container controller reads both hosts through suppliers, so it sees them as they are
        // when it runs.
        ContainerSessionController containers = new ContainerSessionController(() -> leftHost, () -> rightHost, statusSink);
        commands.add(menuItem("menu.commands.lock_containers", null, containers::lockUnlockedContainers));
        // Directory compare reads each side's active panel through the hosts, and gets the file
        // operation controller through a supplier.
        DirectoryCompareController directoryCompare = new DirectoryCompareController(this, leftHost::activePanel,
                rightHost::activePanel, new DirectoryCompareService(), activityJobManager, dialogService, statusSink,
                () -> fileOperationController);
        commands.add(menuItem("menu.commands.compare_directories", null, directoryCompare::runCompare));
        // Recipes use the file operation controller's conflict prompt and the same bandwidth
        // limiter.
        RecipesController recipes = new RecipesController(this, toolBar, dialogService, bandwidthLimiter,
                fileOperationController.conflictPrompt(), () -> activePanel().operationTargetItems(), this::otherLocation,
                this::refreshPanels, statusSink);
        commands.add(menuItem("menu.commands.recipes", null, recipes::showRecipes));
        menuBar.add(commands);

        JMenu go = new JMenu(I18n.tr("menu.go"));
        go.add(menuItem("menu.go.back", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
                () -> activeHost.navigateBack()));
        go.add(menuItem("menu.go.forward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
                () -> activeHost.navigateForward()));
        go.add(menuItem("menu.go.history", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
                this::showLocationHistory));
        menuBar.add(go);

        JMenu tabs = new JMenu(I18n.tr("menu.tabs"));
        // Ctrl+T duplicates the active tab here, while Ctrl+Shift+T shows the terminals.
        tabs.add(menuItem("menu.tabs.new", KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
                () -> activeHost.openDuplicateOfActiveTab()));
        tabs.add(menuItem("menu.tabs.close", KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK),
                () -> activeHost.closeCurrentTab()));
        menuBar.add(tabs);

        FavoriteLocationController favorites = new FavoriteLocationController(this, this::activePanel, statusSink,
                panelPersistenceService);
        JMenu favoritesMenu = new JMenu(I18n.tr("menu.favorites"));
        favoritesMenu.add(menuItem("menu.favorites.add", null, favorites::addCurrent));
        favoritesMenu.add(menuItem("menu.favorites.remove", null, favorites::removeCurrent));
        // The -1 and 1 arguments move the current favourite one place up or down.
        favoritesMenu.add(menuItem("menu.favorites.move_up", null, () -> favorites.moveCurrent(-1)));
        favoritesMenu.add(menuItem("menu.favorites.move_down", null, () -> favorites.moveCurrent(1)));
        favoritesMenu.add(menuItem("menu.favorites.go", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK),
                favorites::goTo));
        menuBar.add(favoritesMenu);

        JMenu window = new JMenu(I18n.tr("menu.window"));
        window.add(menuItem("menu.window.activity", null, () -> activityJobManager.showActivityList(this)));
        menuBar.add(window);
        return menuBar;
    }

    // === Editor ============================================================

    /**
     * The editor card's own menus, shown in place of the panels' menus so that the panels' keys
     * rest while it is shown. Items are enabled from the editor's can* answers.
     */
    private JMenuBar buildEditorMenuBar() {
        // Ctrl+W here closes an editor tab, and Ctrl+R opens replace, while the same keys on the
        // panels bar close a panel tab and refresh. Only one bar is installed at a time, so they
        // do not clash.
        JMenu file = new JMenu(I18n.tr("menu.file"));
        file.add(menuItem("menu.editor.new", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK),
                editor::createNewFile));
        file.add(menuItem("menu.editor_open", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
                editor::openFromFileChooser));
        file.add(editorItem("menu.editor.save", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
                editor::canSaveCurrentDocument, editor::saveCurrentDocument));
        file.add(editorItem("menu.editor.save_as",
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                editor::canSaveCurrentDocumentAs, editor::saveCurrentDocumentAs));
        file.add(editorItem("menu.editor.print", KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK),
                editor::hasCurrentDocument, this::printEditorDocument));
        file.addSeparator();
        file.add(editorItem("menu.editor.close_tab", KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK),
                editor::canCloseCurrentTab, editor::closeCurrentTab));
        file.add(editorItem("menu.editor.close_others", null, editor::canCloseOtherTabs, editor::closeOtherTabs));
        file.add(editorItem("menu.editor.close_all", null, editor::canCloseAllTabs, editor::closeAllTabs));
        file.addSeparator();
        // Escape leaves the editor and goes back to the panels card.
        file.add(menuItem("menu.editor.back", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), () -> showCard(PANELS_CARD)));
        JMenu edit = new JMenu(I18n.tr("menu.editor.edit"));
        edit.add(editorItem("menu.editor.undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK),
                editor::canUndo, editor::undo));
        edit.add(editorItem("menu.editor.redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK),
                editor::canRedo, editor::redo));
        edit.addSeparator();
        edit.add(editorItem("menu.editor.cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK),
                editor::canCutSelection, editor::cutSelection));
        edit.add(editorItem("menu.editor.copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
                editor::canCopySelection, editor::copySelection));
        edit.add(editorItem("menu.editor.paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
                editor::canPasteClipboard, editor::pasteClipboard));
        edit.addSeparator();
        edit.add(editorItem("menu.editor.find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK),
                editor::hasCurrentDocument, editor::showFindDialog));
        edit.add(editorItem("menu.editor.replace", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK),
                editor::hasCurrentDocument, editor::showReplaceDialog));
        edit.add(editorItem("menu.editor.go_to_line", KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK),
                editor::hasCurrentDocument, editor::showGoToLineDialog));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        menuBar.add(edit);
        // The editor calls refreshEditorMenu when its window state changes, and the direct call
        // after it sets the starting states.
        editor.setWindowStateChangeListener(this::refreshEditorMenu);
        refreshEditorMenu();
        return menuBar;
    }

    /**
     * Works like menuItem but also records the item's enable check in editorMenuStates.
     */
    private JMenuItem editorItem(String key, KeyStroke accelerator, BooleanSupplier enabled, Runnable action) {
        JMenuItem item = menuItem(key, accelerator, action);
        editorMenuStates.put(item, enabled);
        return item;
    }

    private void refreshEditorMenu() {
        // Every enable check runs on each call, in the order the items were added.
        editorMenuStates.forEach((item, enabled) -> item.setEnabled(enabled.getAsBoolean()));
    }

    /**
     * F4: the file at the cursor in the editor. A folder, the ".." row or an entry that is not on
     * the local disk is refused in the status bar; a file that is not text, with a message.
     */
    private void editItemAtCursor() {
        FileItem item = activePanel().itemAtCursor();
        // A missing cursor item and a directory both give a null path and the same status message.
        Path path = item == null || item.directory() ? null : item.path();
        if (path == null) {
            statusSink.accept(I18n.tr("status.editor_not_local"));
            return;
        }
        try {
            // Load failures appear in a dialog. refreshPanels is handed to the editor so both
            // sides can be reloaded later.
            editor.open(editorFiles.load(path), this::refreshPanels);
        } catch (IOException ex) {
            dialogService.showMessage(this, ex.getMessage(), I18n.tr("dialog.editor_open_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shift+F4: a draft named by the user in the active panel's folder, written there when first
     * saved; an empty or invalid name is refused with a message.
     */
    private void newFileInActiveFolder() {
        String name = dialogService.prompt(this, I18n.tr("dialog.new_file_prompt"), I18n.tr("dialog.new_file_title"),
                JOptionPane.PLAIN_MESSAGE);
        // A null answer means the prompt was cancelled, and nothing happens.
        if (name == null) {
            return;
        }
        try {
            // The draft is placed in the active location's localPath, and createDraft's
            // IOException is shown in a dialog.
            editor.open(editorFiles.createDraft(activeLocation().localPath(), name), this::refreshPanels);
        } catch (IOException ex) {
            dialogService.showMessage(this, ex.getMessage(), I18n.tr("dialog.new_file_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void printEditorDocument() {
        // Nothing happens when the editor has no print target.
        editor.currentPrintTarget().ifPresent(target -> {
            try {
                target.print();
            } catch (PrinterException ex) {
                dialogService.showMessage(this, ex.getMessage(), I18n.tr("dialog.editor_print_error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // === end of editor ====================================================

    private void activate(PanelHost host) {
        // The field is set before the hosts' active flags, focus and status, because
        // refreshActiveState reads activeHost.
        activeHost = host;
        leftHost.setActive(host == leftHost);
        rightHost.setActive(host == rightHost);
        host.focusActivePanel();
        refreshActiveState();
    }

    /**
     * Shows the panels or a workspace in the window's centre; back on the panels, the active one
     * gets the focus again.
     */
    private void showCard(String card) {
        ((CardLayout) cards.getLayout()).show(cards, card);
        shownCard = card;
        // The editor bar is used only for the editor card; the terminal card keeps the panels bar.
        setJMenuBar(EDITOR_CARD.equals(card) ? editorMenuBar : panelsMenuBar);
        // Revalidating the root pane lays out the menu bar that was just swapped in.
        getRootPane().revalidate();
        if (PANELS_CARD.equals(card)) {
            activate(activeHost);
        }
    }

    private FilePanel activePanel() {
        return activeHost.activePanel();
    }

    private PanelLocation activeLocation() {
        return activePanel().getCurrentLocation();
    }

    private PanelLocation otherLocation() {
        // This is the current location of the inactive side's active panel.
        return (activeHost == leftHost ? rightHost : leftHost).activePanel().getCurrentLocation();
    }

    private void refreshPanels() {
        // Both sides reload, since an operation may change files on either one.
        leftHost.refresh();
        rightHost.refresh();
    }

    private void swapPanels() {
        leftHost.swapWith(rightHost);
        // After the swap, activate sets the active flags, focus and status again.
        activate(activeHost);
    }

    private void showLocationHistory() {
        // With no history to show, a status message appears instead of a popup.
        if (!activeHost.canShowLocationHistory()) {
            statusSink.accept(I18n.tr("status.history_empty"));
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (PanelLocationHistoryEntry entry : activeHost.locationHistoryEntries()) {
            JMenuItem item = new JMenuItem(entry.location().displayPath());
            // Each entry navigates activeHost as it is when the entry is clicked.
            item.addActionListener(event -> activeHost.navigateToHistoryEntry(entry));
            popup.add(item);
        }
        JComponent anchor = activePanel().focusComponent();
        // The popup opens at the top-left corner of the active panel's focus component.
        popup.show(anchor, 0, 0);
    }

    private void refreshActiveState() {
        backButton.setEnabled(activeHost.canNavigateBack());
        forwardButton.setEnabled(activeHost.canNavigateForward());
        FilePanel panel = activePanel();
        // The status is updated only when the active host has a panel.
        if (panel != null) {
            statusSink.accept(panel.summaryText());
        }
    }

    private JMenuItem menuItem(String key, KeyStroke accelerator, Runnable action) {
        JMenuItem item = new JMenuItem(I18n.tr(key));
        // A null accelerator leaves the item without a shortcut.
        item.setAccelerator(accelerator);
        item.addActionListener(event -> action.run());
        return item;
    }

    private JButton toolButton(JButton button, Runnable action) {
        // Toolbar buttons take no focus, so clicking one leaves the keyboard focus in the panel.
        button.setFocusable(false);
        button.addActionListener(event -> action.run());
        return button;
    }

    private void bindWindowKey(KeyStroke keyStroke, String name, Runnable action) {
        // WHEN_IN_FOCUSED_WINDOW fires whichever component in the window has focus. The name is
        // the key into both maps, so binding a name a second time replaces the first action.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
        getRootPane().getActionMap().put(name, new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The panels' window keys rest while the editor is shown.
                if (!EDITOR_CARD.equals(shownCard)) {
                    action.run();
                }
            }
        });
    }
}
