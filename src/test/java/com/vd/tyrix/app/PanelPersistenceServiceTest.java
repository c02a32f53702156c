/*
 * Saves two panel tabs through PanelPersistenceService into a throwaway Preferences node, deletes
 * one tab's folder and restores the tabs into a fresh PanelHost. It checks that locations, sort
 * states, view modes and the active index survive the round trip. It also checks that the missing
 * folder falls back to the user's home and that an unsaved side or a relative path yields null.
 */
package com.vd.tyrix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProviders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelPersistenceServiceTest {
    @TempDir
    Path root;

    /**
     * The nanoTime suffix gives each test instance its own node, so runs never read each other's
     * saved tabs; tearDown removes the node afterwards.
     */
    private final Preferences node = Preferences.userRoot().node("com/vd/tyrix/test-" + System.nanoTime());

    @AfterEach
    void tearDown() throws Exception {
        node.removeNode();
    }

    @Test
    void savedTabsComeBackWithSortStatesViewModesAndAGoneFolderFallsBackHome() throws Exception {
        Files.createDirectories(root.resolve("kept"));
        Files.createDirectories(root.resolve("gone"));
        PanelHost host = new PanelHost(message -> { });
        host.openTab(EntryProviders.local().locationForPath(root.resolve("kept")), new FileTableSortState(2, false),
                FilePanelViewMode.ICONS);
        host.openTab(EntryProviders.local().locationForPath(root.resolve("gone")), FileTableSortState.defaults(),
                FilePanelViewMode.DETAILS);
        PanelPersistenceService service = new PanelPersistenceService(node);
        service.saveTabs("left", host.persistedTabs());
        // The folder is deleted after saving, so its stored path was valid when written but is
        // gone when resolved.
        Files.delete(root.resolve("gone"));

        PanelHost restored = new PanelHost(message -> { });
        // A second service on the same node shows that the tabs are read back from the preferences
        // and not from the first service.
        restored.restoreTabs(new PanelPersistenceService(node).loadTabs("left"), service::resolveStoredLocation);
        PanelHost.PersistedTabs tabs = restored.persistedTabs();
        assertEquals(List.of(root.resolve("kept").toString(), System.getProperty("user.home")), tabs.locations());
        assertEquals(List.of(new FileTableSortState(2, false), FileTableSortState.defaults()), tabs.sortStates());
        assertEquals(List.of(FilePanelViewMode.ICONS, FilePanelViewMode.DETAILS), tabs.viewModes());
        // Index 1 is the last tab opened before saving.
        assertEquals(1, tabs.activeTabIndex());
        assertNull(service.loadTabs("right"));
        assertNull(service.resolveStoredLocation("relative/path"));
    }
}
