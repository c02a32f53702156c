/*
 * Builds a left and a right folder covering every compare status and checks the per-path statuses
 * and counts that DirectoryCompareService reports. It then builds DirectorySyncPlan objects from a
 * compare result and runs VirtualFileOperations.synchronize. A second compare afterwards shows
 * which differences remain. setUp recreates both trees before each test.
 */
package com.vd.tyrix.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryCompareServiceTest {
    /**
     * A fixed time lets same.txt differ only by one second of modification time.
     */
    private static final Instant TIME = Instant.parse("2021-03-04T05:06:07Z");

    @TempDir
    Path root;

    private Path left;
    private Path right;

    @BeforeEach
    void setUp() throws IOException {
        left = Files.createDirectories(root.resolve("left"));
        right = Files.createDirectories(root.resolve("right"));
        // new and old each exist on one side only, changed.txt differs in content and size, and
        // clash is a folder on the left but a file on the right.
        write(left.resolve("new/inner.txt"), "inner", TIME);
        write(right.resolve("old/gone.txt"), "gone", TIME);
        write(left.resolve("changed.txt"), "longer text", TIME);
        write(right.resolve("changed.txt"), "short", TIME);
        write(left.resolve("same.txt"), "same", TIME);
        write(right.resolve("same.txt"), "same", TIME.plusSeconds(1));
        write(left.resolve("clash/kept.txt"), "kept", TIME);
        write(right.resolve("clash"), "a file", TIME);
    }

    @Test
    void eachRowGetsItsStatusAndTheSummaryCountsThem() throws IOException {
        DirectoryCompareResult result = new DirectoryCompareService().compare(location(left), location(right), true);

        // Folders get their own rows as well as their contents. clash/kept.txt is left-only
        // because the right side has a file, not a folder, named clash.
        assertEquals(Map.of(
                "changed.txt", DirectoryCompareStatus.DIFFERENT,
                "clash", DirectoryCompareStatus.TYPE_CONFLICT,
                "clash/kept.txt", DirectoryCompareStatus.ONLY_LEFT,
                "new", DirectoryCompareStatus.ONLY_LEFT,
                "new/inner.txt", DirectoryCompareStatus.ONLY_LEFT,
                "old", DirectoryCompareStatus.ONLY_RIGHT,
                "old/gone.txt", DirectoryCompareStatus.ONLY_RIGHT,
                "same.txt", DirectoryCompareStatus.EQUAL), statuses(result));
        // The numbers agree with the map: eight rows, seven of them differences, three left-only,
        // two right-only, one different, one type conflict and one equal. No row has the status
        // behind the zero.
        assertEquals(new DirectoryCompareSummary(8, 7, 3, 2, 1, 1, 0, 1), result.summary());
    }

    @Test
    void aLinkThatLoopsBackIsListedButNotWalkedAgain() throws IOException {
        // The link points at the left root itself. It gets a row, but its children are not walked,
        // so the walk cannot recurse endlessly.
        Files.createSymbolicLink(left.resolve("loop"), left);
        DirectoryCompareResult result = new DirectoryCompareService().compare(location(left), location(right), true);
        assertTrue(result.rows().stream().anyMatch(row -> row.relativePath().equals("loop")));
        assertTrue(result.rows().stream().noneMatch(row -> row.relativePath().startsWith("loop/")));
    }

    @Test
    void synchronizingOneWayLeavesOnlyTheTypeConflict() throws IOException {
        DirectoryCompareResult result = new DirectoryCompareService().compare(location(left), location(right), true);
        // With false, the plan's actions all target the left side, and the list is checked in plan
        // order.
        assertEquals(List.of(DirectorySyncAction.UPDATE_LEFT, DirectorySyncAction.NONE, DirectorySyncAction.DELETE_LEFT,
                        DirectorySyncAction.CREATE_DIRECTORY_LEFT, DirectorySyncAction.COPY_FILE_TO_LEFT),
                DirectorySyncPlan.fromCompare(result, false).rows().stream().map(DirectorySyncPlanRow::action).toList());
        DirectorySyncPlan plan = DirectorySyncPlan.fromCompare(result, true);
        // With true, four rows carry work and one is counted apart; the run below skips that one,
        // the clash.
        assertEquals(new DirectorySyncPlan.Summary(4, 1), plan.summary());

        // The progress callback ignores its events.
        OperationResult synced = new VirtualFileOperations(progress -> {
        }, new TransferBandwidthLimiter()).synchronize(plan, null);

        assertEquals(4, synced.processedCount());
        // The type conflict is skipped, not overwritten, so the right-hand clash file keeps its
        // text.
        assertEquals(List.of("clash"), synced.skippedItems());
        assertTrue(synced.failures().isEmpty());
        assertEquals("longer text", Files.readString(right.resolve("changed.txt")));
        assertEquals("inner", Files.readString(right.resolve("new/inner.txt")));
        assertFalse(Files.exists(right.resolve("old")));
        assertEquals("a file", Files.readString(right.resolve("clash")));
        // After syncing, only the conflict and the left-only file under it still count as
        // differences.
        DirectoryCompareResult again = new DirectoryCompareService().compare(location(left), location(right), true);
        assertEquals(Map.of("clash", DirectoryCompareStatus.TYPE_CONFLICT, "clash/kept.txt", DirectoryCompareStatus.ONLY_LEFT),
                statuses(again).entrySet().stream().filter(entry -> entry.getValue().difference())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    private static Map<String, DirectoryCompareStatus> statuses(DirectoryCompareResult result) {
        // toMap throws on a repeated key, so these checks also require each relative path to
        // appear only once.
        return result.rows().stream().collect(Collectors.toMap(DirectoryCompareRow::relativePath, DirectoryCompareRow::status));
    }

    private static void write(Path file, String text, Instant modified) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // The time is set after writing, because writing the file would itself update it.
        Files.setLastModifiedTime(file, FileTime.from(modified));
    }

    private static PanelLocation location(Path path) {
        return EntryProviders.local().locationForPath(path);
    }
}
