/*
 * Compares two directory trees by listing each side recursively into a map keyed by
 * slash-separated relative path, then merging the keys into sorted rows. Both scans share one
 * AtomicInteger, so the progress count keeps rising from the left scan into the right one.
 * Cancellation is checked before each listing and before each child. Files match when their sizes
 * are equal and their modification times are at most two seconds apart; directories match by kind
 * alone. A subdirectory that cannot be listed stays as an inaccessible entry, and every row
 * beneath it is dropped.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class DirectoryCompareService {
    /**
     * The window is inclusive: timestamps 2000 ms apart still match, but 2001 ms apart do not.
     */
    private static final Duration MODIFIED_TIME_TOLERANCE = Duration.ofSeconds(2);

    public DirectoryCompareResult compare(PanelLocation leftRoot, PanelLocation rightRoot, boolean showHiddenFiles)
            throws IOException {
        // This overload has no progress reporting and never cancels.
        return compare(leftRoot, rightRoot, showHiddenFiles, ignored -> {
        }, () -> false);
    }

    public DirectoryCompareResult compare(
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            boolean showHiddenFiles,
            Consumer<DirectoryCompareProgress> progressSink,
            BooleanSupplier cancellationRequested
    ) throws IOException {
        requireRoot(leftRoot, "leftRoot");
        requireRoot(rightRoot, "rightRoot");
        Consumer<DirectoryCompareProgress> publishedProgress = progressSink == null ? ignored -> {
        } : progressSink;
        BooleanSupplier cancelled = cancellationRequested == null ? () -> false : cancellationRequested;
        // For example, if the left side has 120 entries, the first right-side entry is reported as
        // 121.
        AtomicInteger scannedItems = new AtomicInteger();
        Map<String, DirectoryEntrySnapshot> leftRows = scan(
                leftRoot,
                showHiddenFiles,
                publishedProgress,
                cancelled,
                scannedItems
        );
        Map<String, DirectoryEntrySnapshot> rightRows = scan(
                rightRoot,
                showHiddenFiles,
                publishedProgress,
                cancelled,
                scannedItems
        );
        return new DirectoryCompareResult(leftRoot, rightRoot, compareSnapshots(leftRows, rightRows));
    }

    private Map<String, DirectoryEntrySnapshot> scan(
            PanelLocation root,
            boolean showHiddenFiles,
            Consumer<DirectoryCompareProgress> progressSink,
            BooleanSupplier cancellationRequested,
            AtomicInteger scannedItems
    ) throws IOException {
        Map<String, DirectoryEntrySnapshot> snapshots = new LinkedHashMap<>();
        Set<String> visitedDirectoryKeys = new LinkedHashSet<>();
        // Marking the root's key as visited means a child whose stableKey equals the root's is
        // listed as an entry but never descended into.
        if (root.asEntry() != null) {
            visitedDirectoryKeys.add(root.asEntry().stableKey());
        }
        scanDirectory(root, "", showHiddenFiles, progressSink, cancellationRequested, scannedItems, snapshots, visitedDirectoryKeys);
        return snapshots;
    }

    private void scanDirectory(
            PanelLocation location,
            String parentRelativePath,
            boolean showHiddenFiles,
            Consumer<DirectoryCompareProgress> progressSink,
            BooleanSupplier cancellationRequested,
            AtomicInteger scannedItems,
            Map<String, DirectoryEntrySnapshot> snapshots,
            Set<String> visitedDirectoryKeys
    ) throws IOException {
        checkCancelled(cancellationRequested);
        List<FileItem> children;
        try {
            children = location.provider().list(location, showHiddenFiles);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            // Only the root listing is fatal; unreadable subdirectories are marked and skipped.
            if (parentRelativePath == null || parentRelativePath.isBlank()) {
                throw e;
            }
            // The directory's snapshot was stored by the parent loop before recursing, so here it
            // is replaced with an error-marked copy. A progress tick is still published, but the
            // count does not advance.
            markInaccessible(snapshots, parentRelativePath, e);
            progressSink.accept(new DirectoryCompareProgress(parentRelativePath, scannedItems.get()));
            return;
        }
        for (FileItem child : children) {
            checkCancelled(cancellationRequested);
            // Null entries and the ".." pseudo-entry are skipped, so the scan never climbs above
            // its root.
            if (child == null || "..".equals(child.fileName())) {
                continue;
            }
            String relativePath = childPath(parentRelativePath, child.fileName());
            DirectoryEntrySnapshot snapshot = new DirectoryEntrySnapshot(
                    relativePath,
                    child.directory(),
                    child.sizeBytes(),
                    child.modifiedAt(),
                    child
            );
            // put overwrites, so if a listing returns two children with the same name, only the
            // last one is kept.
            snapshots.put(relativePath, snapshot);
            progressSink.accept(new DirectoryCompareProgress(relativePath, scannedItems.incrementAndGet()));
            // shouldScanDirectory runs only for directories, and its set insertion marks the
            // directory as visited before recursing. A second route to the same stableKey is
            // therefore recorded as an entry but not scanned again.
            if (child.directory() && shouldScanDirectory(child, visitedDirectoryKeys)) {
                // The item's own navigation target is preferred, with the provider asked only as a
                // fallback. If neither yields a location, the directory stays in the map as an
                // entry with no children.
                PanelLocation childLocation = child.navigationTarget();
                if (childLocation == null && child.entry() != null) {
                    childLocation = child.entry().provider().locationForEntry(child.entry());
                }
                if (childLocation != null) {
                    scanDirectory(
                            childLocation,
                            relativePath,
                            showHiddenFiles,
                            progressSink,
                            cancellationRequested,
                            scannedItems,
                            snapshots,
                            visitedDirectoryKeys
                    );
                }
            }
        }
    }

    private static List<DirectoryCompareRow> compareSnapshots(
            Map<String, DirectoryEntrySnapshot> leftRows,
            Map<String, DirectoryEntrySnapshot> rightRows
    ) {
        // Keys are ordered case-insensitively first, with a case-sensitive tiebreak. "a.txt" and
        // "A.txt" stay separate keys but sort next to each other, giving "A.txt", "a.txt",
        // "b.txt". The set also merges a path that appears on both sides into one row.
        Set<String> paths = new TreeSet<>(Comparator
                .comparing((String value) -> value.toLowerCase(Locale.ROOT))
                .thenComparing(value -> value));
        paths.addAll(leftRows.keySet());
        paths.addAll(rightRows.keySet());
        // Paths below an inaccessible directory on either side are filtered out, but that
        // directory's own row stays. For example, if "docs" is unreadable on the right, "docs"
        // becomes RIGHT_INACCESSIBLE and the left side's "docs/a.txt" is dropped.
        return paths.stream()
                .filter(path -> !hasInaccessibleAncestor(path, leftRows)
                        && !hasInaccessibleAncestor(path, rightRows))
                .map(path -> rowFor(path, leftRows.get(path), rightRows.get(path)))
                .toList();
    }

    private static DirectoryCompareRow rowFor(
            String relativePath,
            DirectoryEntrySnapshot left,
            DirectoryEntrySnapshot right
    ) {
        return new DirectoryCompareRow(relativePath, left, right, statusFor(left, right));
    }

    /**
     * The checks run in priority order: inaccessibility on either side beats a missing entry, and
     * a kind mismatch beats metadata. Two directories are EQUAL here whatever they contain,
     * because their contents appear as separate rows.
     */
    private static DirectoryCompareStatus statusFor(DirectoryEntrySnapshot left, DirectoryEntrySnapshot right) {
        if (inaccessible(left) && inaccessible(right)) {
            return DirectoryCompareStatus.INACCESSIBLE;
        }
        if (inaccessible(left)) {
            return DirectoryCompareStatus.LEFT_INACCESSIBLE;
        }
        if (inaccessible(right)) {
            return DirectoryCompareStatus.RIGHT_INACCESSIBLE;
        }
        if (left == null) {
            return DirectoryCompareStatus.ONLY_RIGHT;
        }
        if (right == null) {
            return DirectoryCompareStatus.ONLY_LEFT;
        }
        if (left.directory() != right.directory()) {
            return DirectoryCompareStatus.TYPE_CONFLICT;
        }
        if (left.directory()) {
            return DirectoryCompareStatus.EQUAL;
        }
        return sameFileMetadata(left, right)
                ? DirectoryCompareStatus.EQUAL
                : DirectoryCompareStatus.DIFFERENT;
    }

    private static boolean inaccessible(DirectoryEntrySnapshot snapshot) {
        return snapshot != null && snapshot.inaccessible();
    }

    private static boolean sameFileMetadata(DirectoryEntrySnapshot left, DirectoryEntrySnapshot right) {
        return sameFileMetadata(left.sizeBytes(), left.modifiedAt(), right.sizeBytes(), right.modifiedAt());
    }

    /**
     * A size mismatch of even 1 byte never matches. Equal sizes with times 1.5 s apart do match.
     */
    static boolean sameFileMetadata(
            long leftSizeBytes,
            Instant leftModifiedAt,
            long rightSizeBytes,
            Instant rightModifiedAt
    ) {
        return leftSizeBytes == rightSizeBytes
                && sameModifiedTime(leftModifiedAt, rightModifiedAt);
    }

    private static boolean sameModifiedTime(Instant left, Instant right) {
        // Two missing timestamps count as equal, but one missing and one present never do.
        if (left == null || right == null) {
            return left == right;
        }
        long difference = Math.abs(Duration.between(left, right).toMillis());
        return difference <= MODIFIED_TIME_TOLERANCE.toMillis();
    }

    private static boolean shouldScanDirectory(FileItem child, Set<String> visitedDirectoryKeys) {
        // A directory without a usable stableKey is always scanned, since there is nothing to
        // deduplicate on. Set.add returns false for a key already seen, which blocks re-entry and
        // loops.
        if (child == null || child.entry() == null || child.entry().stableKey() == null) {
            return true;
        }
        return visitedDirectoryKeys.add(child.entry().stableKey());
    }

    private static void markInaccessible(
            Map<String, DirectoryEntrySnapshot> snapshots,
            String relativePath,
            IOException failure
    ) {
        DirectoryEntrySnapshot snapshot = snapshots.get(relativePath);
        // If the path has no stored snapshot there is nothing to mark, so the error is dropped.
        if (snapshot == null) {
            return;
        }
        snapshots.put(relativePath, snapshot.withScanError(failureMessage(failure)));
    }

    private static String failureMessage(IOException failure) {
        if (failure == null) {
            return "";
        }
        String message = failure.getMessage();
        // When the message is null or blank, the exception's simple class name is used instead, so
        // the marked row always carries some text.
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    private static boolean hasInaccessibleAncestor(
            String relativePath,
            Map<String, DirectoryEntrySnapshot> snapshots
    ) {
        if (relativePath == null || relativePath.isBlank() || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        // This walks every proper prefix that ends before a "/": "a/b/c.txt" checks "a" and then
        // "a/b", never the path itself. A path that starts with "/" gets index 0, so the loop ends
        // at once.
        int slash = relativePath.indexOf('/');
        while (slash > 0) {
            DirectoryEntrySnapshot ancestor = snapshots.get(relativePath.substring(0, slash));
            if (ancestor != null && ancestor.inaccessible()) {
                return true;
            }
            slash = relativePath.indexOf('/', slash + 1);
        }
        return false;
    }

    /**
     * Children of the root get no leading slash: "" with "x" gives "x", and "x" with "y" gives
     * "x/y".
     */
    private static String childPath(String parentRelativePath, String childName) {
        String safeChildName = childName == null ? "" : childName;
        if (parentRelativePath == null || parentRelativePath.isBlank()) {
            return safeChildName;
        }
        return parentRelativePath + "/" + safeChildName;
    }

    private static void checkCancelled(BooleanSupplier cancellationRequested) throws InterruptedIOException {
        // Thread interruption also counts as cancellation; isInterrupted reads the flag without
        // clearing it.
        if (Thread.currentThread().isInterrupted() || cancellationRequested.getAsBoolean()) {
            throw new InterruptedIOException("Directory compare cancelled.");
        }
    }

    private static void requireRoot(PanelLocation root, String name) {
        // A missing root or provider fails with IllegalArgumentException before any listing
        // starts.
        if (root == null || root.provider() == null) {
            throw new IllegalArgumentException(name + " is required.");
        }
    }
}
