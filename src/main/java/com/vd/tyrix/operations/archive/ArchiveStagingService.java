package com.vd.tyrix.operations.archive;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Moves archive work onto the local disk: entries of any location become local paths (exported to
 * temporary copies where they are not local), archives are built and extracted in temporary
 * folders, and the results are then copied into the target location like any copy.
 */
public final class ArchiveStagingService {
    private final TemporaryEntryExporter exporter = new TemporaryEntryExporter();

    /**
     * Local entries are used in place; the others are exported, and closing the result deletes
     * the exported copies.
     */
    public StagedSources stageSources(List<FileItem> items, BooleanSupplier cancelled) throws IOException {
        List<Path> roots = new ArrayList<>();
        List<Closeable> exports = new ArrayList<>();
        StagedSources staged = new StagedSources(roots, exports);
        try {
            for (FileItem item : items) {
                ArchiveService.checkCancelled(cancelled);
                roots.add(localPath(item, exports));
            }
        } catch (IOException | RuntimeException ex) {
            staged.close();
            throw ex;
        }
        return staged;
    }

    /**
     * A path in a new temporary folder for an archive to be built, named archiveFileName with the
     * format's extension added when it lacks one; closing deletes the folder.
     */
    public StagedArchive prepareNewArchive(String archiveFileName, ArchiveFormat format) throws IOException {
        Path folder = Files.createTempDirectory("tyrix-archive-");
        Path archivePath = ArchiveSupport.ensureExtension(folder.resolve(archiveFileName), format);
        return new StagedArchive(archivePath, archivePath.getFileName().toString(), () -> deleteRecursively(folder));
    }

    /**
     * The local path of an existing archive, exported first when it is not on the local disk.
     */
    public StagedArchive stageArchiveSource(FileItem archive, BooleanSupplier cancelled) throws IOException {
        ArchiveService.checkCancelled(cancelled);
        List<Closeable> exports = new ArrayList<>();
        Path path = localPath(archive, exports);
        return new StagedArchive(path, archive.fileName(), () -> {
            for (Closeable export : exports) {
                export.close();
            }
        });
    }

    /**
     * An empty temporary folder; closing deletes it with its contents.
     */
    public StagedWorkspace createWorkspace(String tempPrefix) throws IOException {
        return new StagedWorkspace(Files.createTempDirectory(tempPrefix));
    }

    /**
     * Copies the local file into the target, asking the resolver on a name conflict.
     */
    public OperationResult publishArchive(Path localFile, PanelLocation target, EntryConflictResolver conflictResolver,
                                          BooleanSupplier cancelled, OperationProgressListener progressListener,
                                          TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        return publish(List.of(localFile), target, conflictResolver, cancelled, progressListener, bandwidthLimiter);
    }

    /**
     * Copies each top-level entry of the workspace into the target, asking the resolver on a name
     * conflict.
     */
    public OperationResult publishExtractedItems(Path workspaceRoot, PanelLocation target,
                                                 EntryConflictResolver conflictResolver, BooleanSupplier cancelled,
                                                 OperationProgressListener progressListener,
                                                 TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        try (Stream<Path> children = Files.list(workspaceRoot)) {
            return publish(children.sorted().toList(), target, conflictResolver, cancelled, progressListener,
                    bandwidthLimiter);
        }
    }

    private OperationResult publish(List<Path> paths, PanelLocation target, EntryConflictResolver conflictResolver,
                                    BooleanSupplier cancelled, OperationProgressListener progressListener,
                                    TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        ArchiveService.checkCancelled(cancelled);
        List<FileItem> items = new ArrayList<>();
        for (Path path : paths) {
            items.add(EntryProviders.local().fileItemForPath(path));
        }
        return new VirtualFileOperations(progressListener, bandwidthLimiter).copy(items, target, conflictResolver);
    }

    private Path localPath(FileItem item, List<Closeable> exports) throws IOException {
        if (item.path() != null) {
            return item.path();
        }
        TemporaryEntryExporter.ExportedPath exported = exporter.exportManaged(item);
        exports.add(exported::close);
        return exported.path();
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Local paths standing for the sources; closing deletes the exported copies among them.
     */
    public record StagedSources(List<Path> sourceRoots, List<Closeable> exports) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            for (Closeable export : exports) {
                export.close();
            }
        }
    }

    /**
     * A local archive file and its name; closing deletes what was staged for it.
     */
    public record StagedArchive(Path archivePath, String archiveFileName, Closeable cleanup) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            cleanup.close();
        }
    }

    /**
     * A temporary folder; closing deletes it with its contents.
     */
    public record StagedWorkspace(Path workspaceRoot) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            deleteRecursively(workspaceRoot);
        }
    }
}
