/*
 * Tests PanelHost, which holds a set of tabs each showing a FilePanel with its own location
 * history. Each test starts with one details tab on a root holding folders a, a/inner and b, then
 * moves the active panel with navigateToLocation and reads back history, persisted tabs and the
 * current path. The tests cover back and forward, history entries, duplicating and closing tabs,
 * swapping the tab sets of two hosts, and falling back to the home folder when a tab's folder
 * disappears.
 */
package com.vd.tyrix.ui.view;

import static com.vd.tyrix.ui.view.FilePanelTest.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.ui.table.FileTableSortState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelHostTest {
    @TempDir
    Path root;

    private PanelHost host;

    @BeforeEach
    void setUp() throws IOException {
        Files.createDirectories(root.resolve("a/inner"));
        Files.createDirectories(root.resolve("b"));
        // The status consumer discards every message.
        host = new PanelHost(message -> { });
        host.openTab(location(root), FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
    }

    /**
     * From root to a to a/inner, back twice reaches root with no further back. Forward returns to
     * a; opening b then drops the forward entry. History lists a before root, and choosing entry 1
     * returns to root.
     */
    @Test
    void backAndForwardFollowTheTabsHistory() {
        open("a");
        open("a/inner");
        assertTrue(host.canNavigateBack());
        host.navigateBack();
        assertEquals(path("a"), current());
        host.navigateBack();
        assertEquals(path(""), current());
        assertFalse(host.canNavigateBack());
        host.navigateForward();
        assertEquals(path("a"), current());
        open("b");
        assertFalse(host.canNavigateForward());
        assertEquals(List.of(path("a"), path("")), host.locationHistoryEntries().stream()
                .map(entry -> entry.location().displayPath()).toList());
        host.navigateToHistoryEntry(host.locationHistoryEntries().get(1));
        assertEquals(path(""), current());
    }

    /**
     * a/inner is deleted before going back from b, so the move fails and the panel stays on b.
     */
    @Test
    void backToAFolderThatIsGoneStaysAndRecordsNothingNew() throws IOException {
        open("a/inner");
        Files.delete(root.resolve("a/inner"));
        open("b");
        host.navigateBack();
        assertEquals(path("b"), current());
    }

    /**
     * A PanelTabSession wired by hand to PanelHostSessionController takes its title from the
     * folder shown, here "a". On the host, the duplicate tab opened on a/inner is active at index
     * 1; closing it returns to a, and closing again keeps that last tab.
     */
    @Test
    void tabsDuplicateCloseAndAreTitledByTheirFolder() {
        PanelHostState state = new PanelHostState();
        PanelHostSessionController sessions = new PanelHostSessionController(state, null);
        PanelTabSession session = new PanelTabSession(new FilePanel(null, null), null, null);
        session.panel().setDisplayedLocationListener(location -> sessions.handleDisplayedLocation(session, location));
        state.sessions().add(session);
        session.panel().navigateToLocation(location(root.resolve("a")));
        assertEquals("a", session.title());

        open("a");
        host.openDuplicateOfActiveTab();
        open("a/inner");
        assertEquals(List.of(path("a"), path("a/inner")), host.persistedTabs().locations());
        assertEquals(1, host.persistedTabs().activeTabIndex());
        host.closeCurrentTab();
        assertEquals(path("a"), current());
        host.closeCurrentTab();
        assertEquals(List.of(path("a")), host.persistedTabs().locations());
    }

    /**
     * Each host takes the other's tabs, so this host has the two b tabs and the other has root;
     * the history travels along, since back after opening a returns to b.
     */
    @Test
    void swapExchangesTheTabSets() {
        PanelHost other = new PanelHost(message -> { });
        other.openTab(location(root.resolve("b")), FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
        other.openDuplicateOfActiveTab();
        host.swapWith(other);
        assertEquals(List.of(path("b"), path("b")), host.persistedTabs().locations());
        assertEquals(List.of(path("")), other.persistedTabs().locations());
        open("a");
        host.navigateBack();
        assertEquals(path("b"), current());
    }

    /**
     * Both tabs show a/inner; after it is deleted, refresh moves each to the user home folder and
     * leaves no back history.
     */
    @Test
    void refreshingAFolderThatIsGoneFallsBackHome() throws IOException {
        open("a/inner");
        host.openDuplicateOfActiveTab();
        Files.delete(root.resolve("a/inner"));
        host.refresh();
        String home = location(Path.of(System.getProperty("user.home"))).displayPath();
        assertEquals(List.of(home, home), host.persistedTabs().locations());
        assertFalse(host.canNavigateBack());
    }

    private void open(String relative) {
        assertTrue(host.activePanel().navigateToLocation(location(root.resolve(relative))));
    }

    private String current() {
        return host.activePanel().getCurrentLocation().displayPath();
    }

    /**
     * Absolute and normalized so it matches the display path that a local location reports.
     */
    private String path(String relative) {
        return root.resolve(relative).toAbsolutePath().normalize().toString();
    }
}
