/*
 * Checks that FavoriteLocationService keeps its favorites in FavoriteLocationPreferences, covering
 * insertion order, a favorite inside a zip archive, the status returned by add, move and remove,
 * and a favorite whose folder is deleted. Each test swaps the static
 * FavoriteLocationPreferences.node for a fresh Preferences node and restores it afterwards. A
 * FavoriteLocationService built later in the same test reads that node again, which shows that
 * changes were written to storage and not only kept in memory.
 */
package com.vd.tyrix.settings.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.app.favorites.FavoriteLocationService;
import com.vd.tyrix.app.favorites.FavoriteLocationService.FavoriteChangeStatus;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FavoriteLocationPreferencesTest {
    @TempDir
    Path root;

    /**
     * Captured when the test instance is built, before setUp replaces the static node, so tearDown
     * can put the real node back.
     */
    private final Preferences saved = FavoriteLocationPreferences.node;
    private PanelLocation first;
    private PanelLocation second;

    @BeforeEach
    void setUp() throws Exception {
        // System.nanoTime makes the node name differ per test, so each test starts with no stored
        // favorites and leaves the node held in saved untouched.
        FavoriteLocationPreferences.node = Preferences.userRoot().node("com/vd/tyrix/test-" + System.nanoTime());
        first = EntryProviders.local().locationForPath(Files.createDirectories(root.resolve("first")));
        second = EntryProviders.local().locationForPath(Files.createDirectories(root.resolve("second")));
    }

    @AfterEach
    void tearDown() throws Exception {
        // The test node is removed from the backing store before the reference is restored; after
        // reassignment it could no longer be reached to delete.
        FavoriteLocationPreferences.node.removeNode();
        FavoriteLocationPreferences.node = saved;
    }

    @Test
    void addedFavoritesComeBackInOrderAfterARestartAndResolve() throws Exception {
        Path archive = root.resolve("archive.zip");
        // An archive holding only the directory entry "docs/", enough for a location inside the
        // zip to resolve.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("docs/"));
        }
        PanelPersistenceService persistence = new PanelPersistenceService();
        // The stored form "zip:<archive path>!/docs" is resolved into a location inside the
        // archive; the restarted service below reports exactly this string as the favorite's
        // display path.
        PanelLocation inZip = persistence.resolveStoredLocation("zip:" + archive + "!/docs");
        FavoriteLocationService service = new FavoriteLocationService(persistence);
        assertEquals(FavoriteChangeStatus.ADDED, service.add(first).status());
        assertEquals(FavoriteChangeStatus.ADDED, service.add(inZip).status());

        // Built with null instead of the persistence service, yet it lists both favorites in
        // insertion order and can still resolve the zip favorite, whose providerId is "zip".
        FavoriteLocationService restarted = new FavoriteLocationService(null);
        assertEquals(List.of(first.displayPath(), "zip:" + archive + "!/docs"), paths(restarted));
        assertEquals(inZip.displayPath(), restarted.resolve(restarted.favorites().get(1)).displayPath());
        assertEquals("zip", restarted.favorites().get(1).providerId());
    }

    @Test
    void removeMoveAndADuplicateAddKeepOneEntryPerFolder() {
        // Adding first twice gives ALREADY_EXISTS and keeps one entry. Index 1 is second; move by
        // -1 puts it at index 0, a second -1 there gives UNCHANGED instead of wrapping, and +1
        // moves it back.
        FavoriteLocationService service = new FavoriteLocationService(null);
        service.add(first);
        service.add(second);
        assertEquals(FavoriteChangeStatus.ALREADY_EXISTS, service.add(first).status());
        FavoriteLocation moved = service.favorites().get(1);

        assertEquals(FavoriteChangeStatus.MOVED, service.move(moved, -1).status());
        assertEquals(List.of(second.displayPath(), first.displayPath()), paths(service));
        assertEquals(FavoriteChangeStatus.UNCHANGED, service.move(moved, -1).status());
        assertEquals(FavoriteChangeStatus.MOVED, service.move(moved, 1).status());
        // remove takes the PanelLocation; a second remove of the same folder returns NOT_FOUND,
        // and a new service shows the removal was stored.
        assertEquals(FavoriteChangeStatus.REMOVED, service.remove(first).status());
        assertEquals(FavoriteChangeStatus.NOT_FOUND, service.remove(first).status());
        assertEquals(List.of(second.displayPath()), paths(new FavoriteLocationService(null)));
    }

    @Test
    void aFavoriteWhoseFolderIsGoneResolvesToNothingAndStaysListed() throws Exception {
        FavoriteLocationService service = new FavoriteLocationService(null);
        FavoriteLocation favorite = service.add(first).favorite();
        // The folder is deleted after it was added: resolve returns null, but the favorite remains
        // in favorites(), so resolving does not prune the list.
        Files.delete(first.localPath());

        assertNull(service.resolve(favorite));
        assertEquals(List.of(favorite), service.favorites());
    }

    /**
     * Display paths in list order, used to compare whole lists in one assertion.
     */
    private static List<String> paths(FavoriteLocationService service) {
        return service.favorites().stream().map(FavoriteLocation::displayPath).toList();
    }
}
