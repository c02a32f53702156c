/*
 * Exercises VirtualFileOperations copy, move and delete on local folders and inside a zip, and
 * TimestampModificationService. It also covers how OperationFailureClassifier sorts exceptions.
 * setUp builds a source tree with an old-dated note.txt and a fresh operations object whose
 * progress events are collected in a list. The conflict resolver passed to copy decides how an
 * existing target name is handled.
 */
package com.vd.tyrix.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.SftpConnectionTimeoutException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtualFileOperationsTest {
    /**
     * A fixed past time on note.txt lets the tests prove that copies keep modification times.
     */
    private static final FileTime OLD = FileTime.from(Instant.parse("2020-01-02T03:04:05Z"));

    @TempDir
    Path root;

    private Path source;
    private Path target;
    /**
     * Each progress event is appended, so the last one shows the final counts.
     */
    private final List<OperationProgress> progress = new ArrayList<>();
    private VirtualFileOperations operations;

    @BeforeEach
    void setUp() throws IOException {
        source = Files.createDirectories(root.resolve("source"));
        target = Files.createDirectories(root.resolve("target"));
        Files.createDirectories(source.resolve("tree/deeper"));
        Files.writeString(source.resolve("tree/deeper/leaf.txt"), "leaf");
        Files.writeString(source.resolve("note.txt"), "note");
        Files.setLastModifiedTime(source.resolve("note.txt"), OLD);
        operations = new VirtualFileOperations(progress::add, new TransferBandwidthLimiter());
    }

    @Test
    void copyTakesFilesAndTreesAndKeepsModifiedTimes() throws IOException {
        // processedCount counts the two top-level items, not the files inside tree.
        OperationResult result = operations.copy(items(source, "note.txt", "tree"), location(target), null);
        assertEquals(2, result.processedCount());
        assertFalse(result.hasIssues());
        assertEquals("leaf", Files.readString(target.resolve("tree/deeper/leaf.txt")));
        assertEquals(OLD, Files.getLastModifiedTime(target.resolve("note.txt")));
        // A copy leaves the source in place.
        assertTrue(Files.exists(source.resolve("tree/deeper/leaf.txt")));
        // The last progress event reports every item as done.
        assertEquals(progress.get(progress.size() - 1).totalItems(), progress.get(progress.size() - 1).processedItems());
    }

    @Test
    void aTakenNameFollowsTheResolversAnswer() throws IOException {
        Files.writeString(target.resolve("note.txt"), "old");
        List<String> suggestions = new ArrayList<>();
        // The resolver receives a suggested free name with " (1)" before the extension and here
        // renames the copy to it.
        operations.copy(items(source, "note.txt"), location(target), (type, from, to, suggested) -> {
            suggestions.add(suggested);
            return new EntryConflictResolution(ConflictStrategy.RENAME, suggested, false);
        });
        assertEquals(List.of("note (1).txt"), suggestions);
        assertEquals("note", Files.readString(target.resolve("note (1).txt")));

        OperationResult skipped = operations.copy(items(source, "note.txt"), location(target),
                (type, from, to, suggested) -> new EntryConflictResolution(ConflictStrategy.SKIP, null, false));
        assertEquals(1, skipped.skippedCount());
        // At this point note.txt still holds "old", so reading "note" proves OVERWRITE replaced
        // it.
        operations.copy(items(source, "note.txt"), location(target),
                (type, from, to, suggested) -> new EntryConflictResolution(ConflictStrategy.OVERWRITE, null, false));
        assertEquals("note", Files.readString(target.resolve("note.txt")));
    }

    @Test
    void moveTakesTheSourcesAway() throws IOException {
        OperationResult result = operations.move(items(source, "note.txt", "tree"), location(target), null);
        assertEquals(2, result.processedCount());
        assertFalse(Files.exists(source.resolve("tree")));
        assertEquals("leaf", Files.readString(target.resolve("tree/deeper/leaf.txt")));
    }

    @Test
    void permanentDeleteRemovesWholeTrees() throws IOException {
        // false is the permanent delete the test name describes, so the source folder is left
        // empty.
        OperationResult result = operations.delete(items(source, "tree", "note.txt"), false);
        assertEquals(2, result.processedCount());
        // Files.list keeps the folder open, so the stream is closed.
        try (var left = Files.list(source)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void copyIntoAZipAndOutOfItAgain() throws IOException {
        Path archive = root.resolve("pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // The archive holds only an empty folder entry to copy into.
            zip.putNextEntry(new ZipEntry("inside/"));
        }
        // Listing the parent and taking the zip's navigation target opens the archive as a
        // location.
        PanelLocation inside = EntryProviders.local().list(location(root), true).stream()
                .filter(item -> item.fileName().equals("pack.zip")).findFirst().orElseThrow().navigationTarget();
        inside = inside.provider().childDirectoryLocation(inside, "inside");
        assertEquals(2, operations.copy(items(source, "note.txt", "tree"), inside, null).processedCount());

        List<FileItem> zipped = inside.provider().list(inside, true);
        // Copying the entries back out keeps the tree and note.txt's old modification time.
        assertEquals(2, operations.copy(zipped, location(target), null).processedCount());
        assertEquals("leaf", Files.readString(target.resolve("tree/deeper/leaf.txt")));
        assertEquals(OLD, Files.getLastModifiedTime(target.resolve("note.txt")));
        // Deleting the listed entries empties the folder inside the archive.
        assertEquals(2, operations.delete(zipped, false).processedCount());
        assertTrue(inside.provider().list(inside, true).isEmpty());
    }

    @Test
    void singleItemChecksRejectCopiesIntoItselfAndOntoItself() throws IOException {
        FileItem tree = items(source, "tree").get(0);
        // Copying tree into its own subfolder is rejected.
        assertThrows(IOException.class, () -> operations.validateSingleItemTransfer(tree, location(source.resolve("tree/deeper"))));
        // Copying tree into the folder it already sits in would land on itself, and is rejected.
        assertThrows(IOException.class, () -> operations.validateSingleItemTransfer(tree, location(source)));
        // A separate target passes; no exception is the whole check.
        operations.validateSingleItemTransfer(tree, location(target));
    }

    @Test
    void timestampChangesEntriesAndOnlyOptionallyWhatFoldersHold() throws IOException {
        Instant time = Instant.parse("2021-05-06T07:08:09Z");
        TimestampModificationService service = new TimestampModificationService();
        // With false, only the folder's own time changes and its contents keep theirs.
        OperationResult result = service.modify(items(source, "tree"), new TimestampModificationRequest(time, false));
        assertEquals(1, result.processedCount());
        assertEquals(time, Files.getLastModifiedTime(source.resolve("tree")).toInstant());
        assertFalse(time.equals(Files.getLastModifiedTime(source.resolve("tree/deeper/leaf.txt")).toInstant()));

        // With true, the change reaches files inside the folder too.
        service.modify(items(source, "tree"), new TimestampModificationRequest(time, true));
        assertEquals(time, Files.getLastModifiedTime(source.resolve("tree/deeper/leaf.txt")).toInstant());
    }

    @Test
    void failuresAreClassifiedAndOnlyConnectionKindsAbort() {
        assertEquals(OperationFailureKind.NOT_FOUND,
                OperationFailureClassifier.failure("a", null, new NoSuchFileException("a")).kind());
        // The path text contains "timeout", yet the kind is ACCESS_DENIED, so the exception type
        // decides the kind, not the message.
        assertEquals(OperationFailureKind.ACCESS_DENIED,
                OperationFailureClassifier.failure("a", null, new AccessDeniedException("/logs/timeout/a")).kind());
        // The timeout is only the cause of a plain IOException, so the classifier looks through
        // causes; only this connection kind aborts the operation.
        OperationFailure timeout = OperationFailureClassifier.failure("a", null, new IOException(new SftpConnectionTimeoutException("late")));
        assertEquals(OperationFailureKind.CONNECTION, timeout.kind());
        assertTrue(OperationFailureClassifier.abortsOperation(timeout));
        assertFalse(OperationFailureClassifier.abortsOperation(
                OperationFailureClassifier.failure("a", null, new NoSuchFileException("a"))));
    }

    /**
     * Each name is resolved against the folder and turned into a FileItem by the local provider.
     */
    private static List<FileItem> items(Path folder, String... names) throws IOException {
        List<FileItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(EntryProviders.local().fileItemForPath(folder.resolve(name)));
        }
        return items;
    }

    private static PanelLocation location(Path path) {
        return EntryProviders.local().locationForPath(path);
    }
}
