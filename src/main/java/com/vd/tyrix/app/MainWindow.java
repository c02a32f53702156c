package com.vd.tyrix.app;

import com.vd.tyrix.app.controller.ApplicationTerminalLauncher;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.RemoteConnectionController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.favorites.FavoriteLocationController;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.app.viewer.ViewerWindow;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.ui.view.PanelLocationHistoryEntry;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The main window: menus, toolbar, the left and right panel hosts and the status bar.
 */
public final class MainWindow extends JFrame {
    private static final String PANELS_CARD = "panels";
    private static final String TERMINAL_CARD = "terminal";
    private final JLabel statusBar = new JLabel(" ");
    private final Consumer<String> statusSink = statusBar::setText;
    private final JToolBar toolBar = new JToolBar();
    private final PanelHost leftHost = new PanelHost(statusSink);
    private final PanelHost rightHost = new PanelHost(statusSink);
    private final PanelPersistenceService panelPersistenceService = new PanelPersistenceService();
    private final AppDialogService dialogService = new AppDialogService();
    private final TransferBandwidthLimiter bandwidthLimiter = new TransferBandwidthLimiter();
    private final FileOperationController fileOperationController;
    private final JButton backButton = new JButton(I18n.tr("menu.go.back"));
    private final JButton forwardButton = new JButton(I18n.tr("menu.go.forward"));
    private PanelHost activeHost = leftHost;
    private final JPanel cards = new JPanel(new CardLayout());
    private final TerminalWorkspaceController terminalWorkspace = new TerminalWorkspaceController();
    private final FileEntryActionsController fileEntryActions =
            new FileEntryActionsController(new ApplicationTerminalLauncher(terminalWorkspace), statusSink);

    public MainWindow() {
        super(I18n.tr("app.title"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        for (PanelHost host : new PanelHost[] {leftHost, rightHost}) {
            host.setActivationListener(() -> activate(host));
            host.setStateChangeListener(() -> {
                if (host == activeHost) {
                    refreshActiveState();
                }
            });
        }
        Preferences settings = Preferences.userRoot().node("com/vd/tyrix/settings");
        bandwidthLimiter.updateLimits(new TransferBandwidthSettings(settings.getLong("transfer.download", 0L),
                settings.getLong("transfer.upload", 0L)));
        fileOperationController = new FileOperationController(this, toolBar, dialogService, bandwidthLimiter,
                Path.of(System.getProperty("user.home"), ".tyrix"), this::refreshPanels, statusSink);
        restoreTabs("left", leftHost);
        restoreTabs("right", rightHost);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftHost, rightHost);
        split.setResizeWeight(0.5);
        // F6 and F8 are the window's move and delete, not the split pane's own keys.
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        toolBar.setFloatable(false);
        toolBar.add(toolButton(backButton, () -> activeHost.navigateBack()));
        toolBar.add(toolButton(forwardButton, () -> activeHost.navigateForward()));
        toolBar.add(toolButton(new JButton(I18n.tr("menu.go.up")), () -> activePanel().navigateUp()));
        toolBar.add(toolButton(new JButton(I18n.tr("menu.commands.refresh")), () -> activeHost.refresh()));

        JPanel root = new JPanel(new BorderLayout());
        root.add(toolBar, BorderLayout.NORTH);
        cards.add(split, PANELS_CARD);
        cards.add(terminalWorkspace.component(), TERMINAL_CARD);
        terminalWorkspace.setWorkspacePresenter(() -> showCard(TERMINAL_CARD));
        terminalWorkspace.setWorkspaceCloser(() -> showCard(PANELS_CARD));
        root.add(cards, BorderLayout.CENTER);
        root.add(statusBar, BorderLayout.SOUTH);
        setContentPane(root);
        setJMenuBar(buildMenuBar());
        bindWindowKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "switchPanel",
                () -> activate(activeHost == leftHost ? rightHost : leftHost));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                panelPersistenceService.saveTabs("left", leftHost.persistedTabs());
                panelPersistenceService.saveTabs("right", rightHost.persistedTabs());
            }

            @Override
            public void windowOpened(WindowEvent event) {
                activate(activeHost);
            }
        });
        setSize(1100, 700);
        setLocationRelativeTo(null);
    }

    private void restoreTabs(String side, PanelHost host) {
        PanelHost.PersistedTabs tabs = panelPersistenceService.loadTabs(side);
        if (tabs == null) {
            host.openTab(EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home"))),
                    FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
        } else {
            host.restoreTabs(tabs, panelPersistenceService::resolveStoredLocation);
        }
    }

    private JMenuBar buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu(I18n.tr("menu.file"));
        RemoteConnectionController remote = new RemoteConnectionController(this, this::activePanel, dialogService,
                bandwidthLimiter, statusSink);
        file.add(menuItem("menu.file.connect_sftp", null, remote::connectSftp));
        file.add(menuItem("menu.file.transfer_limits", null, remote::editTransferLimits));
        file.addSeparator();
        file.add(menuItem("menu.file.exit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
                () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        menuBar.add(file);

        JMenu commands = new JMenu(I18n.tr("menu.commands"));
        commands.add(menuItem("menu.commands.copy", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                () -> fileOperationController.copy(activePanel().operationTargetItems(), activeLocation(), otherLocation())));
        commands.add(menuItem("menu.commands.move", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
                () -> fileOperationController.move(activePanel().operationTargetItems(), activeLocation(), otherLocation())));
        Runnable delete = () -> fileOperationController.delete(activePanel().operationTargetItems(), activeLocation(), false);
        commands.add(menuItem("menu.commands.delete", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), delete));
        bindWindowKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", delete);
        commands.add(menuItem("menu.commands.delete_permanently", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK),
                () -> fileOperationController.delete(activePanel().operationTargetItems(), activeLocation(), true)));
        commands.add(menuItem("menu.commands.timestamp", null,
                () -> fileOperationController.changeTimestamp(activePanel().operationTargetItems(), activeLocation())));
        commands.addSeparator();
        commands.add(menuItem("menu.commands.swap", KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK),
                this::swapPanels));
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
        commands.add(menuItem("menu.commands.view", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                () -> ViewerWindow.open(this, activePanel().itemAtCursor(), false)));
        commands.add(menuItem("menu.commands.view_hex", KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK),
                () -> ViewerWindow.open(this, activePanel().itemAtCursor(), true)));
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
        favoritesMenu.add(menuItem("menu.favorites.move_up", null, () -> favorites.moveCurrent(-1)));
        favoritesMenu.add(menuItem("menu.favorites.move_down", null, () -> favorites.moveCurrent(1)));
        favoritesMenu.add(menuItem("menu.favorites.go", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK),
                favorites::goTo));
        menuBar.add(favoritesMenu);
        return menuBar;
    }

    private void activate(PanelHost host) {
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
        return (activeHost == leftHost ? rightHost : leftHost).activePanel().getCurrentLocation();
    }

    private void refreshPanels() {
        leftHost.refresh();
        rightHost.refresh();
    }

    private void swapPanels() {
        leftHost.swapWith(rightHost);
        activate(activeHost);
    }

    private void showLocationHistory() {
        if (!activeHost.canShowLocationHistory()) {
            statusSink.accept(I18n.tr("status.history_empty"));
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (PanelLocationHistoryEntry entry : activeHost.locationHistoryEntries()) {
            JMenuItem item = new JMenuItem(entry.location().displayPath());
            item.addActionListener(event -> activeHost.navigateToHistoryEntry(entry));
            popup.add(item);
        }
        JComponent anchor = activePanel().focusComponent();
        popup.show(anchor, 0, 0);
    }

    private void refreshActiveState() {
        backButton.setEnabled(activeHost.canNavigateBack());
        forwardButton.setEnabled(activeHost.canNavigateForward());
        FilePanel panel = activePanel();
        if (panel != null) {
            statusSink.accept(panel.summaryText());
        }
    }

    private JMenuItem menuItem(String key, KeyStroke accelerator, Runnable action) {
        JMenuItem item = new JMenuItem(I18n.tr(key));
        item.setAccelerator(accelerator);
        item.addActionListener(event -> action.run());
        return item;
    }

    private JButton toolButton(JButton button, Runnable action) {
        button.setFocusable(false);
        button.addActionListener(event -> action.run());
        return button;
    }

    private void bindWindowKey(KeyStroke keyStroke, String name, Runnable action) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
        getRootPane().getActionMap().put(name, new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }
}
