/*
 * Copies virtual file system entries, single files or whole folder trees, into fresh directories
 * under the system temp folder so they can be opened through a real path. exportManaged() creates
 * one temp root per export and returns a tracked ExportedPath handle. Closing the handle,
 * releaseLater() or closing the exporter deletes that root through release(). Failed deletions are
 * retried on a shared daemon scheduler, which also runs a one-time sweep of leftover roots older
 * than a day.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class TemporaryEntryExporter implements AutoCloseable {
    private static final String EXPORT_ROOT_PREFIX = "tyrix-export-";
    private static final Duration STALE_EXPORT_MAX_AGE = Duration.ofHours(24);
    private static final int DELETE_RETRY_ATTEMPTS = 10;
    private static final AtomicBoolean STALE_CLEANUP_STARTED = new AtomicBoolean();
    /**
     * One daemon thread shared by all exporters runs delayed releases, delete retries and the
     * stale sweep, and it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService CLEANUP_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tyrix-temp-cleanup");
                thread.setDaemon(true);
                return thread;
            });

    private final Object exportsLock = new Object();
    /**
     * Handles not yet released; guarded by exportsLock because release() may run on the cleanup
     * thread.
     */
    private final List<ExportedPath> exports = new ArrayList<>();

    public TemporaryEntryExporter() {
        cleanupStaleExportsOnce();
    }

    public ExportedPath exportManaged(FileItem item) throws IOException {
        if (item == null || item.entry() == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        // Validation runs before any temp directory is created, so a rejected entry leaves nothing
        // on disk.
        item.entry().provider().validateExport(item.entry());
        String exportName = sanitizedExportName(item.fileName(), item.entry());
        Path exportRoot = Files.createTempDirectory(EXPORT_ROOT_PREFIX);
        Path exportedPath = exportRoot.resolve(exportName);
        try {
            exportEntry(item.entry(), exportedPath);
            ExportedPath exportedPathHandle = new ExportedPath(exportedPath, exportRoot, this::release);
            synchronized (exportsLock) {
                exports.add(exportedPathHandle);
            }
            return exportedPathHandle;
        } catch (IOException | RuntimeException ex) {
            deleteRecursively(exportRoot);
            throw ex;
        }
    }

    public void releaseLater(ExportedPath exportedPath, Duration delay) {
        if (exportedPath == null) {
            return;
        }
        // A null or negative delay means release now; delays under one millisecond round to 0 and
        // also release immediately.
        long delayMillis = delay == null || delay.isNegative() ? 0L : delay.toMillis();
        if (delayMillis <= 0L) {
            exportedPath.close();
            return;
        }
        CLEANUP_EXECUTOR.schedule(exportedPath::close, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        List<ExportedPath> snapshot;
        synchronized (exportsLock) {
            // Closing a handle calls release(), which removes it from exports, so the loop walks a
            // copy taken and cleared under the lock, and deletion runs without holding it.
            snapshot = List.copyOf(exports);
            exports.clear();
        }
        for (ExportedPath export : snapshot) {
            export.close();
        }
    }

    private void exportEntry(EntryRef entry, Path targetPath) throws IOException {
        // A non-null location means the provider can browse the entry, so it is exported as a
        // directory with its children handled recursively; otherwise it is copied as a byte
        // stream.
        PanelLocation location = entry.provider().locationForEntry(entry);
        if (location != null) {
            Files.createDirectories(targetPath);
            for (FileItem child : entry.provider().listChildren(entry, true)) {
                // Skips null items, the ".." item and items without an entry, so only real
                // children are exported.
                if (child == null || "..".equals(child.name()) || child.entry() == null) {
                    continue;
                }
                exportEntry(child.entry(), targetPath.resolve(child.fileName()));
            }
            return;
        }
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (InputStream input = entry.provider().openInput(entry)) {
            // REPLACE_EXISTING lets a later child with the same file name overwrite an earlier
            // copy instead of throwing.
            Files.copy(input, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void release(ExportedPath exportedPath) {
        if (exportedPath == null) {
            return;
        }
        synchronized (exportsLock) {
            exports.remove(exportedPath);
        }
        deleteWithRetry(exportedPath.root(), 1);
    }

    private static void deleteWithRetry(Path root, int attempt) {
        if (deleteRecursively(root)) {
            return;
        }
        // After the tenth failed attempt the root is left in place and a warning is logged.
        if (attempt >= DELETE_RETRY_ATTEMPTS) {
            DiagnosticsLog.warn("temp.export_cleanup_failed", Map.of(
                    "root", String.valueOf(root),
                    "attempts", String.valueOf(attempt)
            ));
            return;
        }
        // Back off linearly, capped at one minute between attempts.
        long delaySeconds = Math.min(60L, 5L * attempt);
        // Waits 5 s after attempt 1, 10 s after attempt 2 and so on up to 45 s after attempt 9,
        // about 225 s in total.
        CLEANUP_EXECUTOR.schedule(
                () -> deleteWithRetry(root, attempt + 1),
                delaySeconds,
                TimeUnit.SECONDS
        );
    }

    /**
     * Returns true when root is null, already gone or fully removed; any I/O error during the walk
     * or a single delete yields false so the caller retries.
     */
    private static boolean deleteRecursively(Path root) {
        if (root == null || Files.notExists(root)) {
            return true;
        }
        AtomicBoolean deleted = new AtomicBoolean(true);
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse ordering puts each child path before its parent, so contents are deleted
            // before their directory.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    deleted.set(false);
                }
            });
        } catch (IOException ignored) {
            deleted.set(false);
        }
        return deleted.get() && Files.notExists(root);
    }

    private static void cleanupStaleExportsOnce() {
        // Only the first exporter created in the JVM triggers the sweep, and the scan runs on the
        // cleanup thread so construction does not wait for disk I/O.
        if (!STALE_CLEANUP_STARTED.compareAndSet(false, true)) {
            return;
        }
        CLEANUP_EXECUTOR.execute(() -> cleanupStaleExports(Path.of(System.getProperty("java.io.tmpdir", "."))));
    }

    /**
     * Deletes only direct children of tempRoot that are directories named with the export prefix
     * and last modified more than 24 hours ago, each with the usual retries.
     */
    static void cleanupStaleExports(Path tempRoot) {
        if (tempRoot == null || !Files.isDirectory(tempRoot)) {
            return;
        }
        Instant cutoff = Instant.now().minus(STALE_EXPORT_MAX_AGE);
        try (Stream<Path> stream = Files.list(tempRoot)) {
            stream.filter(TemporaryEntryExporter::isExportRoot)
                    .filter(path -> isOlderThan(path, cutoff))
                    .forEach(path -> deleteWithRetry(path, 1));
        } catch (IOException ex) {
            DiagnosticsLog.warn("temp.export_stale_cleanup_scan_failed", Map.of(
                    "root", String.valueOf(tempRoot)
            ), ex);
        }
    }

    private static boolean isExportRoot(Path path) {
        if (path == null || !Files.isDirectory(path)) {
            return false;
        }
        Path fileName = path.getFileName();
        return fileName != null && fileName.toString().startsWith(EXPORT_ROOT_PREFIX);
    }

    private static boolean isOlderThan(Path path, Instant cutoff) {
        try {
            return Files.getLastModifiedTime(path).toInstant().isBefore(cutoff);
        } catch (IOException ignored) {
            // An unreadable timestamp counts as not stale, so the directory is kept.
            return false;
        }
    }

    private static String sanitizedExportName(String fileName, EntryRef entry) {
        String name = fileName;
        if (name == null || name.isBlank()) {
            String displayPath = entry == null ? "" : entry.provider().displayEntryPath(entry);
            // Whichever of '/' and '!' comes last marks the name: "a.zip!/docs/b.txt" gives
            // "b.txt", while a path ending in a separator is used whole.
            int slash = Math.max(displayPath.lastIndexOf('/'), displayPath.lastIndexOf('!'));
            name = slash >= 0 && slash < displayPath.length() - 1
                    ? displayPath.substring(slash + 1)
                    : displayPath;
        }
        if (name == null || name.isBlank()) {
            return "export";
        }
        // Replaces characters not allowed in Windows file names, so "a:b?.txt" becomes "a_b_.txt".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static final class ExportedPath implements AutoCloseable {
        private final Path path;
        private final Path root;
        private final Consumer<ExportedPath> cleanup;
        /**
         * Makes close() run the cleanup once, even when releaseLater() and the exporter's close()
         * both reach the same handle.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private ExportedPath(Path path, Path root, Consumer<ExportedPath> cleanup) {
            this.path = path;
            this.root = root;
            this.cleanup = cleanup == null ? pathHandle -> {
            } : cleanup;
        }

        public Path path() {
            return path;
        }

        private Path root() {
            return root;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                cleanup.accept(this);
            }
        }
    }
}
