/*
 * Builds one side of the window from a tab strip header and a content area that holds only the
 * active tab's FilePanel. Sessions and the active index live in PanelHostState, while
 * PanelHostSessionController handles history, persistence and fallbacks and calls back to rebuild
 * the strip. Each panel is adopted so that its listeners report through this host, and changes
 * from panels that are not shown are dropped. selectTab swaps the content, rebuilds the strip and
 * fires the state-change listener, so most tab operations end by calling it.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JPanel;

/**
 * One side of the main window: a tab strip over the active tab's file panel.
 */
public class PanelHost extends JPanel {
    private final PanelHostState state = new PanelHostState();
    private final PanelHostTabStrip tabStrip = new PanelHostTabStrip();
    /**
     * The controller is given rebuildTabStrip, so it can redraw the strip itself after it changes
     * sessions.
     */
    private final PanelHostSessionController sessions = new PanelHostSessionController(state, this::rebuildTabStrip);
    private final JPanel content = new JPanel(new BorderLayout());
    private final Consumer<String> statusSink;
    private final PanelLocationAccessPolicy accessPolicy;
    /**
     * No-op defaults let the listeners run without null checks, and the setters keep this by
     * mapping null back to a no-op.
     */
    private Runnable activationListener = () -> { };
    private Runnable stateChangeListener = () -> { };
    /**
     * Whether this host is the active side; it is pushed into every tab's panel and into the
     * strip.
     */
    private boolean active;
    /**
     * May stay null, in which case tabs opened meanwhile get no actions.
     */
    private FilePanelActions panelActions;

    public PanelHost(Consumer<String> statusSink) {
        this(statusSink, PanelLocationAccessPolicy.ALLOW_ALL);
    }

    /**
     * Every tab's panel asks the policy before it opens a location.
     */
    public PanelHost(Consumer<String> statusSink, PanelLocationAccessPolicy accessPolicy) {
        super(new BorderLayout());
        this.statusSink = statusSink;
        this.accessPolicy = accessPolicy;
        // When the strip shows or hides, the host lays itself out again.
        tabStrip.setVisibilityChangeListener(this::revalidate);
        add(tabStrip.header(), BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    public void setActivationListener(Runnable activationListener) {
        this.activationListener = activationListener == null ? () -> { } : activationListener;
    }

    /**
     * Runs when the active panel's cursor, marks, location or history change.
     */
    public void setStateChangeListener(Runnable stateChangeListener) {
        this.stateChangeListener = stateChangeListener == null ? () -> { } : stateChangeListener;
    }

    /**
     * What drops on this host's panels run; set before the tabs open.
     */
    public void setPanelActions(FilePanelActions panelActions) {
        this.panelActions = panelActions;
    }

    /**
     * Deletes the files exported for drags from every tab; for when the window closes.
     */
    public void shutdown() {
        for (PanelTabSession session : state.sessions()) {
            session.panel().shutdown();
        }
    }

    public FilePanel activePanel() {
        PanelTabSession session = state.activeSession();
        return session == null ? null : session.panel();
    }

    public void setActive(boolean active) {
        this.active = active;
        // Every tab gets the flag, not only the shown one, so a tab selected later already carries
        // it.
        for (PanelTabSession session : state.sessions()) {
            session.panel().setActive(active);
        }
        rebuildTabStrip();
    }

    public void focusActivePanel() {
        FilePanel panel = activePanel();
        if (panel != null) {
            panel.focusComponent().requestFocusInWindow();
        }
    }

    /**
     * Opens a new tab at the location and makes it active.
     */
    public void openTab(PanelLocation location, FileTableSortState sortState, FilePanelViewMode viewMode) {
        // Listeners are adopted and the session initialized before the tab is added and navigated,
        // so the controller already sees the first displayed location.
        FilePanel panel = new FilePanel(accessPolicy, statusSink);
        panel.setSortState(sortState);
        panel.viewMode(viewMode);
        if (panelActions != null) {
            panel.setActions(panelActions);
        }
        PanelTabSession session = new PanelTabSession(panel, null, location == null ? null : location.displayPath());
        adopt(session);
        sessions.initializeSession(session);
        state.sessions().add(session);
        // The new tab is last, at index size minus one.
        selectTab(state.sessions().size() - 1);
        // If navigation reports failure, the tab opens the controller's default location instead;
        // the result of that second attempt is not checked.
        if (!panel.navigateToLocation(location)) {
            panel.navigateToLocation(PanelHostSessionController.defaultLocation());
        }
    }

    /**
     * Opens the saved tabs; a key that resolves to nothing opens the home folder instead.
     */
    public void restoreTabs(PersistedTabs tabs, Function<String, PanelLocation> resolver) {
        // sortStates and viewModes are read by the same index, so they need at least as many
        // entries as locations.
        for (int index = 0; index < tabs.locations().size(); index++) {
            PanelLocation location = resolver.apply(tabs.locations().get(index));
            openTab(location == null ? PanelHostSessionController.defaultLocation() : location,
                    tabs.sortStates().get(index), tabs.viewModes().get(index));
        }
        // Each openTab selected its own tab, so the saved active index is applied last, clamped
        // into range.
        selectTab(state.clampTabIndex(tabs.activeTabIndex()));
    }

    public PersistedTabs persistedTabs() {
        return sessions.persistedTabs();
    }

    public void selectTab(int index) {
        // An index outside the list leaves everything as it is.
        PanelTabSession session = index >= 0 && index < state.sessions().size() ? state.sessions().get(index) : null;
        if (session == null) {
            return;
        }
        state.activeTabIndex(index);
        // The content area holds only one panel at a time.
        content.removeAll();
        content.add(session.panel(), BorderLayout.CENTER);
        session.panel().setActive(active);
        content.revalidate();
        content.repaint();
        rebuildTabStrip();
        // Fires even when the same tab is selected again.
        stateChangeListener.run();
    }

    public void closeTab(int index) {
        // Refuses out-of-range indexes and the last remaining tab.
        if (index < 0 || index >= state.sessions().size() || state.sessions().size() < 2) {
            return;
        }
        PanelTabSession session = state.sessions().remove(index);
        // References are released and the panel is shut down before another tab is selected.
        sessions.releaseLocationReferences(session);
        session.panel().shutdown();
        int activeIndex = state.activeTabIndex();
        // With tabs 0..3 and tab 2 active: closing 1 gives 1, the same tab as before; closing 3
        // keeps 2; closing 2 keeps index 2, now the next tab. With tab 3 active, closing it gives
        // 2, since 3 is past the end.
        selectTab(state.clampTabIndex(index < activeIndex || activeIndex >= state.sessions().size() ? activeIndex - 1 : activeIndex));
        focusActivePanel();
    }

    public void closeCurrentTab() {
        closeTab(state.activeTabIndex());
    }

    public void openDuplicateOfActiveTab() {
        FilePanel panel = activePanel();
        if (panel != null) {
            openTab(panel.getCurrentLocation(), panel.sortState(), panel.viewMode());
            focusActivePanel();
        }
    }

    public boolean canNavigateBack() {
        return sessions.canNavigateBack();
    }

    public boolean canNavigateForward() {
        return sessions.canNavigateForward();
    }

    public void navigateBack() {
        sessions.navigateBack();
    }

    public void navigateForward() {
        sessions.navigateForward();
    }

    public boolean canShowLocationHistory() {
        return sessions.canShowLocationHistory();
    }

    public List<PanelLocationHistoryEntry> locationHistoryEntries() {
        return sessions.locationHistoryEntries();
    }

    public void navigateToHistoryEntry(PanelLocationHistoryEntry entry) {
        sessions.navigateToHistoryEntry(entry);
    }

    /**
     * Refreshes the active panel. When its local folder is gone, every tab under that folder
     * falls back to the home folder.
     */
    public void refresh() {
        FilePanel panel = activePanel();
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        // Only a local location whose folder is no longer a directory triggers the fallback, which
        // then takes the place of the refresh.
        if (location != null && location.localPath() != null && !Files.isDirectory(location.localPath())) {
            fallbackTabsOnLocalRoot(location.localPath());
        } else if (panel != null) {
            panel.refresh();
        }
    }

    public boolean fallbackTabsOnLocalRoot(Path rootPath) {
        return sessions.fallbackTabsOnLocalRoot(rootPath);
    }

    public boolean fallbackTabs(Predicate<PanelLocation> locationMatcher,
                                Function<PanelLocation, PanelLocation> fallbackFactory) {
        return sessions.fallbackTabs(locationMatcher, fallbackFactory);
    }

    /**
     * Exchanges the whole tab sets of the two hosts.
     */
    public void swapWith(PanelHost other) {
        // Both hosts detach before either attaches, so neither set of sessions is overwritten
        // midway.
        HostSnapshot mine = state.detach();
        HostSnapshot theirs = other.state.detach();
        state.attach(theirs.sessions(), theirs.activeTabIndex());
        other.state.attach(mine.sessions(), mine.activeTabIndex());
        // Re-adopting rewires each panel's listeners to its new host; otherwise its reports would
        // still reach the old side.
        for (PanelTabSession session : state.sessions()) {
            adopt(session);
        }
        for (PanelTabSession session : other.state.sessions()) {
            other.adopt(session);
        }
        selectTab(state.activeTabIndex());
        other.selectTab(other.state.activeTabIndex());
        // Each host keeps its own active flag and pushes it into the panels that just arrived.
        setActive(active);
        other.setActive(other.active);
    }

    private void adopt(PanelTabSession session) {
        FilePanel panel = session.panel();
        // The listener captures this session, so the controller learns which tab's location
        // changed.
        panel.setDisplayedLocationListener(location -> sessions.handleDisplayedLocation(session, location));
        // Reads the field each time it runs, so a later setActivationListener still reaches panels
        // adopted earlier.
        panel.setActivationListener(() -> activationListener.run());
        panel.setStateChangeListener(() -> {
            // Only the shown tab's changes reach the host listener; tabs in the background stay
            // silent.
            if (panel == activePanel()) {
                stateChangeListener.run();
            }
        });
        panel.setPathActionStateListener(() -> {
            if (panel == activePanel()) {
                stateChangeListener.run();
            }
        });
    }

    private void rebuildTabStrip() {
        // A fresh callbacks object on each rebuild hands the strip's user actions back to the
        // host's own methods.
        tabStrip.rebuild(state.sessions(), state.activeTabIndex(), active, new PanelHostTabStrip.Callbacks() {
            @Override
            public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
                selectTab(tabIndex);
                if (requestActivation) {
                    activationListener.run();
                }
            }

            @Override
            public void onCloseTab(int tabIndex) {
                closeTab(tabIndex);
            }

            @Override
            public void onOpenDuplicateActiveTab() {
                openDuplicateOfActiveTab();
            }

            @Override
            public void onCloseCurrentTab() {
                closeCurrentTab();
            }

            @Override
            public boolean canCloseCurrentTab() {
                // Matches closeTab, which never closes the last tab.
                return state.sessions().size() > 1;
            }

            @Override
            public Component focusRestoreTarget() {
                FilePanel panel = activePanel();
                return panel == null ? null : panel.focusComponent();
            }
        });
    }

    /**
     * The saved form of a host's tabs: one persistence key, sort state and view mode per tab.
     */
    public record PersistedTabs(List<String> locations, List<FileTableSortState> sortStates,
                                List<FilePanelViewMode> viewModes, int activeTabIndex) {
        /**
         * Form with only locations, in which every tab gets the default sort state and the DETAILS
         * view.
         */
        public PersistedTabs(List<String> locations, int activeTabIndex) {
            this(locations, Collections.nCopies(locations.size(), FileTableSortState.defaults()),
                    Collections.nCopies(locations.size(), FilePanelViewMode.DETAILS), activeTabIndex);
        }
    }
}
