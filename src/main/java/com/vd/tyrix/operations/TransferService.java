/*
 * Copies, moves and directory-synchronizes entries between entry providers and returns an
 * OperationResult that counts processed, skipped and failed items. copy and move share one path:
 * transfer may wrap the whole run in a zip read session, transferWithDestinationTransaction opens
 * a mutation transaction and a transfer target on the destination, and transferInternal builds
 * source trees for progress totals, resolves name conflicts per root, then either renames a local
 * entry or copies it recursively (deleting the source afterwards for a move). synchronize walks a
 * DirectorySyncPlan row by row through one transfer target, deleting, creating directories or
 * copying files, and applies directory timestamps before committing. The shared runtimeControl is
 * checked for pause and cancel before each item and inside every stream read. Per-item
 * IOExceptions are collected as failures, and the loop stops only when the failure classifier says
 * the operation must abort.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.app.AppMetadata;
import com.vd.tyrix.filesystem.LocalFileOperationSupport;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryMutationTransaction;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.EntryTransferTarget;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.ZipEntryProvider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

final class TransferService {
    /**
     * Read with Boolean.getBoolean only in debug builds; outside a debug build the zip
     * read-session optimization stays on whatever this property says.
     */
    static final String DISABLE_ZIP_READ_SESSION_PROPERTY = "tyrix.debug.disable.zip.read.session";
    /**
     * Same rule as above: only in a debug build does setting this property to true send
     * same-archive zip copies through the generic stream copy in copyEntry.
     */
    static final String DISABLE_SAME_ARCHIVE_ZIP_COPY_PROPERTY = "tyrix.debug.disable.same.archive.zip.copy";

    /**
     * Shared by every loop, the tree builders and each ProgressInputStream, so one pause or cancel
     * request reaches all of them.
     */
    private final OperationRuntimeControl runtimeControl;
    private final OperationChildrenLister childrenLister;
    private final OperationProgressListener progressListener;
    private final DeleteService deleteService;
    private final TransferBandwidthLimiter bandwidthLimiter;

    TransferService(
            OperationRuntimeControl runtimeControl,
            OperationChildrenLister childrenLister,
            OperationProgressListener progressListener,
            DeleteService deleteService
    ) {
        // Passing null here makes the second constructor fall back to an unlimited bandwidth
        // limiter.
        this(runtimeControl, childrenLister, progressListener, deleteService, null);
    }

    TransferService(
            OperationRuntimeControl runtimeControl,
            OperationChildrenLister childrenLister,
            OperationProgressListener progressListener,
            DeleteService deleteService,
            TransferBandwidthLimiter bandwidthLimiter
    ) {
        this.runtimeControl = runtimeControl;
        this.childrenLister = childrenLister;
        // A null listener becomes a no-op so the progress reporters and accumulators never need a
        // null check.
        this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
        this.deleteService = deleteService;
        // Replacing null with unlimited() lets throttleFor always call a real limiter.
        this.bandwidthLimiter = bandwidthLimiter == null ? TransferBandwidthLimiter.unlimited() : bandwidthLimiter;
    }

    OperationResult copy(
            List<FileItem> sources,
            PanelLocation destinationDirectory,
            EntryConflictResolver conflictResolver
    ) throws IOException {
        // A copy keeps its sources, so deleteSourceAfterCopy is false and zip sources may share
        // one read session for the whole batch.
        return transfer(OperationType.COPY, sources, destinationDirectory, conflictResolver, false);
    }

    OperationResult move(
            List<FileItem> sources,
            PanelLocation destinationDirectory,
            EntryConflictResolver conflictResolver
    ) throws IOException {
        // A move passes true, which enables the local rename shortcut and the recursive source
        // delete after a copy; transfer also skips the batch-wide zip read session for moves.
        return transfer(OperationType.MOVE, sources, destinationDirectory, conflictResolver, true);
    }

    OperationResult synchronize(DirectorySyncPlan plan, EntryConflictResolver conflictResolver) throws IOException {
        // Clears any pause left over from an earlier operation before the first awaitIfPaused
        // call.
        runtimeControl.resetPauseState();
        if (plan == null || plan.rows().isEmpty()) {
            // An empty or null plan returns at once, with zero processed and skipped items and a
            // total of 1, without touching the target.
            return new OperationResult(OperationType.SYNC, 0, 0, 1, List.of(), List.of());
        }
        PanelLocation targetRoot = plan.targetRoot();
        OperationCapabilityMatrix.requireTransferTarget(targetRoot);
        // Delete capability is demanded only when the plan actually contains deletions, so a
        // copy-only plan works on targets that cannot delete.
        if (plan.summary().deletions() > 0) {
            OperationCapabilityMatrix.requireDeleteLocation(targetRoot);
        }
        OperationProgressReporter.phase(progressListener, OperationType.SYNC, I18n.tr("status.preparing_sync"));
        long syncStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        // The accumulator takes its totals from the plan, so each row must call advanceSyncItem or
        // copyEntry exactly once for the counts to line up.
        OperationProgressAccumulator accumulator = OperationProgressAccumulator.forSync(plan, progressListener);
        List<String> skippedItems = new ArrayList<>();
        List<OperationFailure> failures = new ArrayList<>();
        // Only directories this run really created are collected here; ones that already existed
        // are not re-timestamped at the end.
        List<DirectorySyncPlanRow> createdDirectories = new ArrayList<>();
        int processedCount = 0;
        boolean aborted = false;
        // Both resources are opened once for the whole plan; an exception escaping the loop, such
        // as a CancellationException, leaves the try block before either commit is reached.
        try (EntryMutationTransaction transaction = targetRoot.provider().beginMutationTransaction(targetRoot);
             EntryTransferTarget target = targetRoot.provider().openTransferTarget(targetRoot)) {
            for (DirectorySyncPlanRow row : plan.rows()) {
                runtimeControl.awaitIfPaused();
                runtimeControl.checkCancelled();
                // A null row or a row with no action is recorded as skipped but still advances
                // progress, so the totals from forSync still add up.
                DirectorySyncAction action = row == null ? null : row.action();
                if (action == null || !action.plannedChange()) {
                    skippedItems.add(syncRelativePath(row));
                    advanceSyncItem(plan, row, accumulator);
                    continue;
                }
                // Only IOException is caught per row; CancellationException is a RuntimeException
                // and so ends the whole sync.
                try {
                    if (action.deletion()) {
                        // deleteSyncTarget either returns true or throws, so the skip branch here
                        // is never taken by the code shown.
                        if (deleteSyncTarget(plan, row, accumulator)) {
                            processedCount++;
                        } else {
                            skippedItems.add(syncRelativePath(row));
                        }
                    } else if (createsDirectory(action)) {
                        if (createSyncDirectory(plan, row, accumulator, target)) {
                            createdDirectories.add(row);
                            processedCount++;
                        } else {
                            skippedItems.add(syncRelativePath(row));
                        }
                    } else if (copySyncFile(plan, row, conflictResolver, accumulator, target)) {
                        processedCount++;
                    } else {
                        skippedItems.add(syncRelativePath(row));
                    }
                } catch (IOException operationFailure) {
                    OperationFailure failure = OperationFailureClassifier.failure(
                            syncRelativePath(row),
                            failureMessage(operationFailure),
                            operationFailure
                    );
                    failures.add(failure);
                    // A recoverable failure is logged and the next row runs; an aborting one stops
                    // the loop but the rows already done are still committed below.
                    if (OperationFailureClassifier.abortsOperation(failure)) {
                        aborted = true;
                        break;
                    }
                }
            }
            // Timestamps are applied only after every row because creating files inside a
            // directory changes its modification time, which would undo a time set earlier.
            applyCreatedDirectoryModifiedTimes(plan, createdDirectories, target);
            // The transfer target is committed before the mutation transaction, matching the order
            // used in transferWithDestinationTransaction.
            target.commit();
            transaction.commit();
        }
        com.vd.tyrix.diagnostics.OperationDiagnostics.record("sync.total", syncStart);
        // Total items come from the accumulator rather than the row count, so failed rows are
        // still included in the total.
        return new OperationResult(
                OperationType.SYNC,
                processedCount,
                skippedItems.size(),
                accumulator.totalItems(),
                skippedItems,
                failures,
                List.of(),
                aborted
        );
    }

    void validateSingleItemTransfer(FileItem source, PanelLocation destinationDirectory) throws IOException {
        // Uses the source's own name as the target name; a null source passes a null name and the
        // empty-list capability check below decides the outcome.
        validateSingleItemTransfer(source, destinationDirectory, source == null ? null : source.fileName());
    }

    void validateSingleItemTransfer(
            FileItem source,
            PanelLocation destinationDirectory,
            String targetName
    ) throws IOException {
        List<FileItem> singleSource = source == null ? List.of() : List.of(source);
        OperationCapabilityMatrix.requireCopySources(singleSource);
        OperationCapabilityMatrix.requireTransferTarget(destinationDirectory);
        // A null or blank requested name falls back to the source's file name, the same name the
        // real transfer would start with.
        String effectiveTargetName = targetName == null || targetName.isBlank() ? source.fileName() : targetName;
        // Runs the same copy-into-self and same-entry checks the transfer performs, so a caller
        // can surface those errors before starting an operation.
        validateKnownSingleItemFailure(source, destinationDirectory, effectiveTargetName);
    }

    private OperationResult transfer(
            OperationType type,
            List<FileItem> sources,
            PanelLocation destinationDirectory,
            EntryConflictResolver conflictResolver,
            boolean deleteSourceAfterCopy
    ) throws IOException {
        // Non-null only when every source comes from one zip archive through one provider and
        // connection, and the destination is not inside that same archive.
        ZipSourceBatch zipSourceBatch = zipSourceBatch(sources, destinationDirectory);
        // The batch session is used only for copies; it is anchored at the first source entry and
        // covers tree building and all entry copies so the archive is not reopened per entry.
        if (zipSourceBatch != null && !deleteSourceAfterCopy && zipReadSessionOptimizationEnabled()) {
            return zipSourceBatch.provider().withReadSession(
                    zipSourceBatch.anchor(),
                    () -> transferWithDestinationTransaction(
                            type,
                            sources,
                            destinationDirectory,
                            conflictResolver,
                            deleteSourceAfterCopy,
                            zipSourceBatch
                    )
            );
        }
        // Moves and non-zip batches take this path; copyEntryWithOptimizedZipRead may still open a
        // per-root read session later.
        return transferWithDestinationTransaction(type, sources, destinationDirectory, conflictResolver, deleteSourceAfterCopy, zipSourceBatch);
    }

    private OperationResult transferWithDestinationTransaction(
            OperationType type,
            List<FileItem> sources,
            PanelLocation destinationDirectory,
            EntryConflictResolver conflictResolver,
            boolean deleteSourceAfterCopy,
            ZipSourceBatch zipSourceBatch
    ) throws IOException {
        // Commit happens only after transferInternal returns normally; per-item IOExceptions are
        // caught inside it, so partial results are committed, while cancellation or any other
        // escaping exception skips both commits.
        try (EntryMutationTransaction transaction = destinationDirectory.provider().beginMutationTransaction(destinationDirectory);
             EntryTransferTarget target = destinationDirectory.provider().openTransferTarget(destinationDirectory)) {
            OperationResult result = transferInternal(
                    type,
                    sources,
                    destinationDirectory,
                    conflictResolver,
                    deleteSourceAfterCopy,
                    zipSourceBatch,
                    target
            );
            target.commit();
            transaction.commit();
            return result;
        }
    }

    private OperationResult transferInternal(
            OperationType type,
            List<FileItem> sources,
            PanelLocation destinationDirectory,
            EntryConflictResolver conflictResolver,
            boolean deleteSourceAfterCopy,
            ZipSourceBatch zipSourceBatch,
            EntryTransferTarget target
    ) throws IOException {
        long transferStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        // Pause state is reset before planning so a stale pause does not block the source tree
        // walk.
        runtimeControl.resetPauseState();
        OperationCapabilityMatrix.requireCopySources(sources);
        OperationCapabilityMatrix.requireTransferTarget(destinationDirectory);
        // The whole source tree is listed before any entry is written, so the accumulator knows
        // the item and byte totals up front.
        TransferPlan transferPlan = createTransferPlan(type, sources, zipSourceBatch);
        OperationProgressAccumulator accumulator = transferPlan.accumulator();
        List<String> skippedItems = new ArrayList<>();
        List<OperationFailure> failures = new ArrayList<>();
        // Stable keys of root entries written at the destination, looked up after each success so
        // the caller can identify them.
        List<String> completedTargetKeys = new ArrayList<>();
        // Sources that were skipped or failed, plus, after an abort, every source not yet reached,
        // so they can be offered for a retry.
        List<String> retrySourceKeys = new ArrayList<>();
        int processedCount = 0;
        boolean aborted = false;

        List<OperationSourceTree> sourceTrees = transferPlan.sources();
        for (int sourceIndex = 0; sourceIndex < sourceTrees.size(); sourceIndex++) {
            OperationSourceTree sourceTree = sourceTrees.get(sourceIndex);
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
            FileItem source = sourceTree.item();
            String targetName = source.fileName();
            // Kept outside the try so a failure message names the renamed target when the resolver
            // chose a new name before the failure happened.
            String resolvedTargetName = targetName;
            try {
                ResolutionOutcome resolution = resolveConflict(
                        type,
                        source,
                        destinationDirectory,
                        targetName,
                        conflictResolver,
                        target
                );
                if (resolution.cancelled()) {
                    // A cancel from the conflict dialog becomes a CancellationException, which is
                    // not an IOException, so it ends the whole transfer rather than one item.
                    throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
                }
                if (resolution.skipped()) {
                    skippedItems.add(source.fileName());
                    // A skipped root counts as skipped and is also listed for retry, while
                    // processedCount is left unchanged.
                    OperationRetrySourceKeys.add(retrySourceKeys, source);
                    continue;
                }
                resolvedTargetName = resolution.targetName();
                // For a move the local rename is tried first; when it returns false the generic
                // copy below runs, followed by a recursive delete of the source.
                if (deleteSourceAfterCopy
                        && moveLocalEntryIfPossible(sourceTree, destinationDirectory, resolvedTargetName, accumulator, target)) {
                    addCompletedTargetKey(completedTargetKeys, destinationDirectory, resolvedTargetName, target);
                    processedCount++;
                    continue;
                }
                copyEntryWithOptimizedZipRead(sourceTree, destinationDirectory, resolvedTargetName, accumulator, target);
                if (deleteSourceAfterCopy) {
                    // The delete uses a no-op accumulator because the move's progress was already
                    // counted by the copy.
                    deleteService.deleteRecursively(sourceTree, OperationProgressAccumulator.noOp(type));
                }
                addCompletedTargetKey(completedTargetKeys, destinationDirectory, resolvedTargetName, target);
                processedCount++;
            } catch (IOException operationFailure) {
                String sourceLabel = OperationEntryLabels.labelPath(source);
                String targetLabel = OperationEntryLabels.labelPath(destinationDirectory, resolvedTargetName);
                OperationFailure failure = OperationFailureClassifier.failure(
                        sourceLabel,
                        transferFailureMessage(operationFailure, sourceLabel, targetLabel),
                        operationFailure
                );
                failures.add(failure);
                OperationRetrySourceKeys.add(retrySourceKeys, source);
                // An aborting failure lists this source and every later root for retry, so a tree
                // at index 2 of 5 adds roots 2, 3 and 4.
                if (OperationFailureClassifier.abortsOperation(failure)) {
                    aborted = true;
                    OperationRetrySourceKeys.addRemainingTrees(retrySourceKeys, sourceTrees, sourceIndex + 1);
                    break;
                }
            }
        }

        // The diagnostic key includes the operation type in lower case, for example
        // "transfer.total.move".
        com.vd.tyrix.diagnostics.OperationDiagnostics.record(
                "transfer.total." + type.name().toLowerCase(java.util.Locale.ROOT),
                transferStart
        );
        return new OperationResult(
                type,
                processedCount,
                skippedItems.size(),
                accumulator.totalItems(),
                skippedItems,
                failures,
                completedTargetKeys,
                retrySourceKeys,
                aborted
        );
    }

    /**
     * Moves a source with a rename on the local file system instead of copy-and-delete, returning
     * false whenever the generic path must be used instead.
     */
    private boolean moveLocalEntryIfPossible(
            OperationSourceTree sourceTree,
            PanelLocation destinationDirectory,
            String targetName,
            OperationProgressAccumulator accumulator,
            EntryTransferTarget target
    ) throws IOException {
        FileItem source = sourceTree.item();
        Path sourcePath = source == null ? null : source.path();
        Path destinationPath = destinationDirectory == null ? null : destinationDirectory.localPath();
        // Only entries with a local path moving into a location with a local path qualify; every
        // other provider pair uses copy plus delete.
        if (sourcePath == null || destinationPath == null) {
            return false;
        }
        // Throws for a directory moved into itself or an entry moved onto itself, and returns any
        // entry already at the target name.
        EntryRef existingTarget = validateKnownSingleItemFailure(source, destinationDirectory, targetName, target);
        // A directory moving onto an existing directory is merged by the generic copy rather than
        // replacing the existing directory and its contents.
        if (source.directory() && existingTarget != null
                && destinationDirectory.provider().locationForEntry(existingTarget) != null) {
            return false;
        }
        Path normalizedSource = sourcePath.toAbsolutePath().normalize();
        Path targetPath = destinationPath.resolve(targetName).toAbsolutePath().normalize();
        long start = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        // A file may not replace a directory and a directory may not replace a file; this throws
        // before anything is moved.
        ensureCompatibleLocalTargetType(normalizedSource, targetPath, targetName);
        try {
            // An atomic move is tried first; when the file system cannot do it, for example across
            // volumes, the move is retried without ATOMIC_MOVE.
            LocalFileOperationSupport.moveReplacing(normalizedSource, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Pause and cancel are checked again because the non-atomic fallback may take much
            // longer than a rename.
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
            LocalFileOperationSupport.moveReplacing(normalizedSource, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
        // A rename has no byte stream, so the whole tree's item count and byte total are added to
        // progress in one step.
        accumulator.advanceBatch(
                OperationEntryLabels.labelPath(source),
                OperationEntryLabels.labelPath(destinationDirectory, targetName),
                sourceTree.itemCount(),
                sourceTree.totalBytes(),
                I18n.tr("status.moving_item", source.fileName())
        );
        com.vd.tyrix.diagnostics.OperationDiagnostics.record("transfer.move.local->local", start);
        return true;
    }

    private void ensureCompatibleLocalTargetType(Path sourcePath, Path targetPath, String targetName) throws IOException {
        // Nothing to compare when the target does not exist yet.
        if (sourcePath == null || targetPath == null || !Files.exists(targetPath)) {
            return;
        }
        // Compares what is actually on disk, so replacing a file with a file or a directory with a
        // directory passes, while mixed kinds fail.
        if (Files.isDirectory(sourcePath) != Files.isDirectory(targetPath)) {
            throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
        }
    }

    private TransferPlan createTransferPlan(OperationType type, List<FileItem> sources, ZipSourceBatch zipSourceBatch) throws IOException {
        long totalStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        long treeStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        OperationProgressReporter.phase(progressListener, type, I18n.tr("status.preparing_transfer"));
        // Wraps the lister so each directory listed while building the source tree is reported as
        // progress during the preparing phase.
        OperationChildrenLister progressChildrenLister = OperationProgressReporter.withDirectoryListingProgress(
                type,
                progressListener,
                childrenLister
        );
        OperationSourceTreeSnapshot snapshot;
        if (zipSourceBatch == null) {
            // Builds one tree per source, recording item counts and byte totals that later drive
            // progress and batch advances.
            snapshot = OperationSourceTreeBuilder.build(sources, progressChildrenLister, runtimeControl);
        } else {
            // For zip sources the tree walk runs inside a read session so listing many archive
            // entries shares one open archive.
            snapshot = zipSourceBatch.provider().withReadSession(
                    zipSourceBatch.anchor(),
                    () -> OperationSourceTreeBuilder.build(sources, progressChildrenLister, runtimeControl)
            );
        }
        com.vd.tyrix.diagnostics.OperationDiagnostics.record("precalc.transfer.sourceTree", treeStart);
        com.vd.tyrix.diagnostics.OperationDiagnostics.record("precalc.transfer.total", totalStart);
        // The accumulator is seeded from the snapshot totals, and the snapshot roots become the
        // per-item loop of transferInternal.
        return new TransferPlan(OperationProgressAccumulator.forTransfer(type, snapshot, progressListener), snapshot.roots());
    }

    private void copyEntryWithOptimizedZipRead(
            OperationSourceTree sourceTree,
            PanelLocation destinationDirectory,
            String targetName,
            OperationProgressAccumulator accumulator,
            EntryTransferTarget target
    ) throws IOException {
        FileItem source = sourceTree.item();
        // Null when the source is not a zip entry or is being copied within its own archive, which
        // copyEntry handles by staging instead.
        ZipReadSource zipReadSource = zipReadSource(source, destinationDirectory);
        if (zipReadSource == null) {
            copyEntry(sourceTree, destinationDirectory, targetName, accumulator, target);
            return;
        }
        if (!zipReadSessionOptimizationEnabled()) {
            copyEntry(sourceTree, destinationDirectory, targetName, accumulator, target);
            return;
        }
        // Runs the copy inside a read session anchored at this source entry; the callback returns
        // null only because the session API expects a result.
        zipReadSource.provider().withReadSession(zipReadSource.anchor(), () -> {
            copyEntry(sourceTree, destinationDirectory, targetName, accumulator, target);
            return null;
        });
    }

    private ZipSourceBatch zipSourceBatch(List<FileItem> sources, PanelLocation destinationDirectory) {
        // Null, empty or destination-less input means no batch, and the caller transfers without a
        // shared read session.
        if (sources == null || sources.isEmpty() || destinationDirectory == null) {
            return null;
        }
        ZipEntryProvider zipProvider = null;
        EntryRef anchor = null;
        Path expectedArchivePath = null;
        String expectedConnectionId = null;
        // Any source that is not a zip entry with a known archive path disables the batch as a
        // whole.
        for (FileItem source : sources) {
            if (source == null || source.entry() == null) {
                return null;
            }
            if (!(source.entry().provider() instanceof ZipEntryProvider candidateProvider)) {
                return null;
            }
            Path archivePath = candidateProvider.archivePath(source.entry());
            if (archivePath == null) {
                return null;
            }
            String connectionId = candidateProvider.connectionId(source.entry());
            // The first zip source fixes the provider, archive path and connection id that every
            // later source must match, and becomes the session anchor.
            if (zipProvider == null) {
                zipProvider = candidateProvider;
                anchor = source.entry();
                expectedArchivePath = archivePath;
                expectedConnectionId = connectionId;
                continue;
            }
            // Providers are compared by identity and connection ids with Objects.equals, so two
            // null ids match; entries from a.zip and b.zip, for example, return null.
            if (zipProvider != candidateProvider
                    || !expectedArchivePath.equals(archivePath)
                    || !java.util.Objects.equals(expectedConnectionId, connectionId)) {
                return null;
            }
        }
        // Copies back into the same archive are excluded so they take the staging path in
        // copyEntryWithinSameZipArchive.
        if (zipProvider == null || anchor == null || targetsSameZipArchive(destinationDirectory, zipProvider, expectedArchivePath)) {
            return null;
        }
        return new ZipSourceBatch(zipProvider, anchor);
    }

    private ZipReadSource zipReadSource(FileItem source, PanelLocation destinationDirectory) {
        if (source == null || source.entry() == null) {
            return null;
        }
        if (!(source.entry().provider() instanceof ZipEntryProvider zipProvider)) {
            return null;
        }
        Path sourceArchivePath = zipProvider.archivePath(source.entry());
        if (sourceArchivePath == null || targetsSameZipArchive(destinationDirectory, zipProvider, sourceArchivePath)) {
            return null;
        }
        return new ZipReadSource(zipProvider, source.entry());
    }

    /**
     * True only when the destination is served by the same provider instance and that provider
     * reports the same archive path for it.
     */
    private boolean targetsSameZipArchive(PanelLocation destinationDirectory, ZipEntryProvider zipProvider, Path sourceArchivePath) {
        if (destinationDirectory == null
                || destinationDirectory.provider() != zipProvider
                || sourceArchivePath == null) {
            return false;
        }
        Path destinationArchivePath = zipProvider.archivePath(destinationDirectory);
        return sourceArchivePath.equals(destinationArchivePath);
    }

    private static boolean zipReadSessionOptimizationEnabled() {
        // Always true outside debug builds; in a debug build it is false only when the property is
        // set to true.
        return !AppMetadata.debugBuild() || !Boolean.getBoolean(DISABLE_ZIP_READ_SESSION_PROPERTY);
    }

    private static boolean sameArchiveZipCopyOptimizationEnabled() {
        return !AppMetadata.debugBuild() || !Boolean.getBoolean(DISABLE_SAME_ARCHIVE_ZIP_COPY_PROPERTY);
    }

    /**
     * Copies one source tree node and, for directories, recurses into its children with the child
     * location as the new destination, reusing the same accumulator and transfer target.
     */
    private void copyEntry(
            OperationSourceTree sourceTree,
            PanelLocation destinationDirectory,
            String targetName,
            OperationProgressAccumulator accumulator,
            EntryTransferTarget target
    ) throws IOException {
        FileItem source = sourceTree.item();
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();

        // Validation runs for every node, so copy-into-self and same-entry cases are also caught
        // below the root; the returned entry tells whether the name is already taken.
        EntryRef existingTarget = validateKnownSingleItemFailure(source, destinationDirectory, targetName, target);
        // A copy within one zip archive is handled in full, subtree included, by staging; when
        // that happens nothing below runs.
        if (copyEntryWithinSameZipArchive(sourceTree, destinationDirectory, targetName, existingTarget, accumulator)) {
            return;
        }
        if (source.directory()) {
            long directoryStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
            PanelLocation childDestination;
            // A free name gets a new directory; an existing directory is reused so its contents
            // are merged, while an existing non-directory is a type conflict.
            if (existingTarget == null) {
                target.createDirectory(destinationDirectory, targetName);
                childDestination = destinationDirectory.provider().childDirectoryLocation(destinationDirectory, targetName);
            } else {
                childDestination = destinationDirectory.provider().locationForEntry(existingTarget);
                if (childDestination == null) {
                    throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
                }
            }
            // The directory counts as one item with zero bytes before its children are copied.
            accumulator.advanceItem(
                    OperationEntryLabels.labelPath(source),
                    OperationEntryLabels.labelPath(destinationDirectory, targetName),
                    0,
                    I18n.tr("status.copying_item", source.fileName())
            );
            for (OperationSourceTree child : sourceTree.children()) {
                copyEntry(child, childDestination, child.item().fileName(), accumulator, target);
            }
            // The directory timestamp is set after all children are written, since writing
            // children would otherwise change it again.
            copyModifiedTime(source, destinationDirectory, targetName, target);
            com.vd.tyrix.diagnostics.OperationDiagnostics.record(
                    "transfer.copyDirectory." + providerLabel(source.entry() == null ? null : source.entry().providerId())
                            + "->" + providerLabel(destinationDirectory.providerId()),
                    directoryStart
            );
            return;
        }

        // A file may not overwrite a directory; an existing file at the name is left for
        // writeFile, since the conflict was already resolved before this call.
        if (existingTarget != null && destinationDirectory.provider().locationForEntry(existingTarget) != null) {
            throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
        }
        String message = I18n.tr("status.copying_item", source.fileName());
        long fileStart = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        // Chosen per file from whether the source and destination providers are remote.
        TransferBandwidthLimiter.TransferThrottle throttle = throttleFor(source, destinationDirectory);
        // The wrapper reports bytes as writeFile reads them, checks pause and cancel before each
        // read and applies the throttle, so long copies stay responsive.
        try (InputStream input = new ProgressInputStream(
                source.entry().provider().openInput(source.entry()),
                read -> accumulator.advanceBytes(
                        OperationEntryLabels.labelPath(source),
                        OperationEntryLabels.labelPath(destinationDirectory, targetName),
                        read,
                        message
                ),
                this::awaitIfPausedAndCheckCancelled,
                throttle
        )) {
            target.writeFile(
                    destinationDirectory,
                    targetName,
                    input
            );
        }
        // Called after the stream is closed so the final write does not change the timestamp
        // afterwards.
        copyModifiedTime(source, destinationDirectory, targetName, target);
        // Zero bytes here because the stream already reported every byte it read.
        accumulator.advanceItem(
                OperationEntryLabels.labelPath(source),
                OperationEntryLabels.labelPath(destinationDirectory, targetName),
                0,
                message
        );
        com.vd.tyrix.diagnostics.OperationDiagnostics.record(
                "transfer.copyFile." + providerLabel(source.entry() == null ? null : source.entry().providerId())
                        + "->" + providerLabel(destinationDirectory.providerId()),
                fileStart
        );
    }

    /**
     * Copies a subtree within the same zip archive by extracting it to a temporary directory and
     * then importing that directory back into the archive under the target name.
     */
    private boolean copyEntryWithinSameZipArchive(
            OperationSourceTree sourceTree,
            PanelLocation destinationDirectory,
            String targetName,
            EntryRef existingTarget,
            OperationProgressAccumulator accumulator
    ) throws IOException {
        FileItem source = sourceTree.item();
        SameArchiveZipTarget sameArchiveTarget = sameArchiveZipTarget(source, destinationDirectory);
        // Returns false, leaving the generic copy to run, when the source and destination are not
        // in the same archive or the optimization is disabled.
        if (sameArchiveTarget == null || !sameArchiveZipCopyOptimizationEnabled()) {
            return false;
        }
        if (source.directory()) {
            // A directory may only merge into an existing directory and a file may only replace a
            // non-directory; mismatches throw before any staging.
            if (existingTarget != null && destinationDirectory.provider().locationForEntry(existingTarget) == null) {
                throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
            }
        } else if (existingTarget != null && destinationDirectory.provider().locationForEntry(existingTarget) != null) {
            throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
        }

        long start = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        // A fresh temporary directory per copy, deleted in the finally block whether staging or
        // import succeeds or fails.
        Path stagingRoot = Files.createTempDirectory("tyrix-zip-same-archive-");
        try {
            Path stagedSource = stagingRoot.resolve(targetName);
            // Reading happens inside a read session anchored at the source entry so all staged
            // files come from one open archive.
            StagedZipTree stagedTree = sameArchiveTarget.provider().withReadSession(source.entry(), () -> stageZipSourceForSameArchiveCopy(
                    sourceTree,
                    stagedSource,
                    OperationEntryLabels.labelPath(destinationDirectory, targetName),
                    accumulator
            ));
            sameArchiveTarget.provider().importStagedPath(destinationDirectory, targetName, stagedSource);
            // Bytes were already reported during staging, so only the staged item count is added
            // here.
            accumulator.advanceBatch(
                    OperationEntryLabels.labelPath(source),
                    OperationEntryLabels.labelPath(destinationDirectory, targetName),
                    stagedTree.itemCount(),
                    0,
                    I18n.tr("status.copying_item", source.fileName())
            );
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("transfer.copyWithinSameArchive.zip", start);
            return true;
        } finally {
            deleteStagingRoot(stagingRoot);
        }
    }

    /**
     * Copies one zip subtree to a local staging path and returns how many items it wrote, for
     * example a directory with two files and one subdirectory holding one file gives 1 + 1 + 1 +
     * (1 + 1) = 5.
     */
    private StagedZipTree stageZipSourceForSameArchiveCopy(
            OperationSourceTree sourceTree,
            Path stagedTarget,
            String targetLabel,
            OperationProgressAccumulator accumulator
    ) throws IOException {
        FileItem source = sourceTree.item();
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        String sourceLabel = OperationEntryLabels.labelPath(source);
        String message = I18n.tr("status.copying_item", source.fileName());
        if (!source.directory()) {
            // A null destination means only the source side decides throttling, since staging
            // writes to a local temporary directory.
            TransferBandwidthLimiter.TransferThrottle throttle = throttleFor(source, null);
            try (InputStream input = new ProgressInputStream(
                    source.entry().provider().openInput(source.entry()),
                    read -> accumulator.advanceBytes(sourceLabel, targetLabel, read, message),
                    this::awaitIfPausedAndCheckCancelled,
                    throttle
            )) {
                // REPLACE_EXISTING lets a staged file overwrite a leftover at the same staging
                // path instead of failing.
                Files.copy(input, stagedTarget, StandardCopyOption.REPLACE_EXISTING);
            }
            return new StagedZipTree(1);
        }
        // Directories are staged even when empty so the import recreates them.
        Files.createDirectories(stagedTarget);
        int itemCount = 1;
        for (OperationSourceTree child : sourceTree.children()) {
            itemCount += stageZipSourceForSameArchiveCopy(
                    child,
                    stagedTarget.resolve(child.item().fileName()),
                    targetLabel + "/" + child.item().fileName(),
                    accumulator
            ).itemCount();
        }
        return new StagedZipTree(itemCount);
    }

    /**
     * Sets the target's modified time to the source's, keeping the target's current attribute
     * toggles; any failure is swallowed.
     */
    private void copyModifiedTime(
            FileItem source,
            PanelLocation destinationDirectory,
            String targetName,
            EntryTransferTarget target
    ) {
        Instant modifiedAt = source == null ? null : source.modifiedAt();
        if (modifiedAt == null || destinationDirectory == null || targetName == null || targetName.isBlank()) {
            return;
        }
        // Destinations without attribute editing keep whatever time the write gave them.
        if (!destinationDirectory.provider().supports(destinationDirectory, EntryCapability.EDIT_ATTRIBUTES)) {
            return;
        }
        try {
            com.vd.tyrix.vfs.EntryRef targetEntry = target.findChild(destinationDirectory, targetName);
            if (targetEntry == null) {
                return;
            }
            EntryAttributes currentAttributes = target.readAttributes(targetEntry);
            // Only the time is replaced; the toggles read just before are written back as they
            // were.
            target.applyAttributes(targetEntry, new EntryAttributes(currentAttributes.toggles(), modifiedAt));
        } catch (IOException ignored) {
            // Copying the timestamp is best effort.
        } catch (RuntimeException ignored) {
            // Copying the timestamp is best effort.
        }
    }

    /**
     * Creates one directory row, creating missing parents on the way, and returns true only when
     * the directory did not exist before.
     */
    private boolean createSyncDirectory(DirectorySyncPlan plan,
                                        DirectorySyncPlanRow row,
                                        OperationProgressAccumulator accumulator,
                                        EntryTransferTarget target) throws IOException {
        PanelLocation parent = targetParentLocation(plan.targetRoot(), row.relativePath(), true, target);
        String targetName = leafName(row.relativePath());
        EntryRef existingTarget = target.findChild(parent, targetName);
        // An existing directory counts as skipped but still advances progress; an existing
        // non-directory at that name throws.
        if (existingTarget != null) {
            if (parent.provider().locationForEntry(existingTarget) == null) {
                throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
            }
            advanceSyncItem(plan, row, accumulator);
            return false;
        }
        target.createDirectory(parent, targetName);
        // The time set here may be changed by later child writes, which is why
        // applyCreatedDirectoryModifiedTimes sets it again at the end.
        copyModifiedTime(syncSourceItem(row), parent, targetName, target);
        advanceSyncItem(plan, row, accumulator);
        return true;
    }

    /**
     * Copies one file row, returning false when the conflict resolver skipped it and true after a
     * completed copy.
     */
    private boolean copySyncFile(DirectorySyncPlan plan,
                                 DirectorySyncPlanRow row,
                                 EntryConflictResolver conflictResolver,
                                 OperationProgressAccumulator accumulator,
                                 EntryTransferTarget target) throws IOException {
        FileItem source = syncSourceItem(row);
        // Sync rows for files must have a file on the source side; a missing source or a directory
        // is reported as an invalid source.
        if (source == null || source.directory()) {
            throw new IOException(I18n.tr("error.invalid_source", syncRelativePath(row)));
        }
        PanelLocation parent = targetParentLocation(plan.targetRoot(), row.relativePath(), true, target);
        String targetName = leafName(row.relativePath());
        // Only new-file copies ask the resolver; update rows overwrite the existing file at the
        // same name without a prompt.
        if (isNewFileCopy(row.action())) {
            ResolutionOutcome resolution = resolveConflict(
                    OperationType.SYNC,
                    source,
                    parent,
                    targetName,
                    conflictResolver,
                    target
            );
            if (resolution.cancelled()) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
            if (resolution.skipped()) {
                advanceSyncItem(plan, row, accumulator);
                return false;
            }
            targetName = resolution.targetName();
        }
        // Builds a one-node tree on the fly; negative sizes are clamped to zero, and copyEntry
        // reports this item's progress itself.
        copyEntry(
                new OperationSourceTree(
                        source,
                        List.of(),
                        1,
                        Math.max(source.sizeBytes(), 0L)
                ),
                parent,
                targetName,
                accumulator,
                target
        );
        return true;
    }

    /**
     * Re-applies source times to each created directory once all rows are done, walking the list
     * from last to first.
     */
    private void applyCreatedDirectoryModifiedTimes(DirectorySyncPlan plan,
                                                    List<DirectorySyncPlanRow> createdDirectories,
                                                    EntryTransferTarget target) {
        for (int index = createdDirectories.size() - 1; index >= 0; index--) {
            DirectorySyncPlanRow row = createdDirectories.get(index);
            try {
                // With createMissing false, a parent that disappeared leads to an IOException that
                // is ignored, since the directory itself was already created.
                PanelLocation parent = targetParentLocation(plan.targetRoot(), row.relativePath(), false, target);
                copyModifiedTime(syncSourceItem(row), parent, leafName(row.relativePath()), target);
            } catch (IOException ignored) {
                // The target directory itself was already created; timestamp propagation is best effort.
            }
        }
    }

    /**
     * Deletes the live target entry for a deletion row and counts it as one item, returning true
     * or throwing.
     */
    private boolean deleteSyncTarget(DirectorySyncPlan plan,
                                     DirectorySyncPlanRow row,
                                     OperationProgressAccumulator accumulator) throws IOException {
        // The entry is looked up again at delete time rather than taken from the plan, so an entry
        // that vanished since planning is reported as a failure.
        FileItem target = currentSyncTargetItem(plan.targetRoot(), row.relativePath());
        if (target == null) {
            throw new IOException(I18n.tr("error.directory_sync_validation_target_missing", syncRelativePath(row)));
        }
        // Builds a fresh source tree of the target, passing
        // DeleteService::deleteHandlesDescendants to the builder, so the delete sees the current
        // contents.
        OperationSourceTreeSnapshot snapshot = OperationSourceTreeBuilder.build(
                List.of(target),
                OperationProgressReporter.withDirectoryListingProgress(OperationType.SYNC, progressListener, childrenLister),
                runtimeControl,
                DeleteService::deleteHandlesDescendants
        );
        for (OperationSourceTree sourceTree : snapshot.roots()) {
            deleteService.deleteRecursively(sourceTree, OperationProgressAccumulator.noOp(OperationType.SYNC));
        }
        // Deletion progress uses a no-op accumulator; this single advance counts the file size, or
        // zero for a directory.
        accumulator.advanceItem(
                OperationEntryLabels.labelPath(target),
                null,
                target.directory() ? 0 : Math.max(target.sizeBytes(), 0),
                I18n.tr("status.deleting_item", target.fileName())
        );
        return true;
    }

    private PanelLocation targetParentLocation(PanelLocation root,
                                               String relativePath,
                                               boolean createMissing) throws IOException {
        // Looks entries up straight through the provider instead of a transfer target, for callers
        // outside a sync transfer.
        return targetParentLocation(root, relativePath, createMissing, EntryTransferTarget.providerBacked());
    }

    /**
     * Resolves the parent location of a relative path by walking all but its last segment, for
     * example "a/b/c.txt" under root walks "a" then "b" and returns b's location.
     */
    private PanelLocation targetParentLocation(PanelLocation root,
                                               String relativePath,
                                               boolean createMissing,
                                               EntryTransferTarget target) throws IOException {
        ensureDestinationDirectory(root);
        List<String> segments = pathSegments(relativePath);
        if (segments.isEmpty()) {
            // An empty relative path has no leaf name, so it is rejected as an invalid
            // destination.
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        PanelLocation current = root;
        for (int index = 0; index < segments.size() - 1; index++) {
            current = targetChildDirectory(current, segments.get(index), createMissing, target);
        }
        return current;
    }

    /**
     * Returns the location of one child directory, creating it when allowed; a missing child with
     * createMissing false, or a non-directory child, throws.
     */
    private PanelLocation targetChildDirectory(PanelLocation parent,
                                               String childName,
                                               boolean createMissing,
                                               EntryTransferTarget target) throws IOException {
        EntryRef child = target.findChild(parent, childName);
        if (child == null) {
            if (!createMissing) {
                throw new IOException(I18n.tr("error.invalid_destination"));
            }
            target.createDirectory(parent, childName);
            // When the provider cannot build the child location directly, the new entry is looked
            // up and converted with locationForEntry instead.
            PanelLocation created = parent.provider().childDirectoryLocation(parent, childName);
            if (created != null) {
                return created;
            }
            child = target.findChild(parent, childName);
        }
        // locationForEntry returning null means the entry is not a directory, which is reported as
        // a type conflict.
        PanelLocation location = child == null ? null : parent.provider().locationForEntry(child);
        if (location == null) {
            throw new IOException(I18n.tr("error.conflicting_target_type", childName));
        }
        return location;
    }

    /**
     * Finds the current target item by listing its parent and matching the exact, case-sensitive
     * file name; null when no entry matches.
     */
    private FileItem currentSyncTargetItem(PanelLocation root, String relativePath) throws IOException {
        PanelLocation parent = targetParentLocation(root, relativePath, false);
        String leafName = leafName(relativePath);
        for (FileItem item : parent.provider().list(parent, true)) {
            if (item != null && leafName.equals(item.fileName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counts one sync row with zero bytes, labelled with the source and target paths for the
     * progress display.
     */
    private void advanceSyncItem(DirectorySyncPlan plan,
                                 DirectorySyncPlanRow row,
                                 OperationProgressAccumulator accumulator) {
        accumulator.advanceItem(
                syncSourceLabel(plan, row),
                syncTargetLabel(plan, row),
                0,
                I18n.tr("status.syncing_item", syncRelativePath(row))
        );
    }

    private static FileItem syncSourceItem(DirectorySyncPlanRow row) {
        DirectoryEntrySnapshot snapshot = syncSourceSnapshot(row);
        return snapshot == null ? null : snapshot.item();
    }

    /**
     * The action's direction picks the source side: right-targeting actions read the left snapshot
     * and left-targeting ones the right; deletions and any other action have no source.
     */
    private static DirectoryEntrySnapshot syncSourceSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        return switch (row.action()) {
            case COPY_FILE_TO_RIGHT, UPDATE_RIGHT, CREATE_DIRECTORY_RIGHT -> row.compareRow().left();
            case COPY_FILE_TO_LEFT, UPDATE_LEFT, CREATE_DIRECTORY_LEFT -> row.compareRow().right();
            default -> null;
        };
    }

    private static boolean createsDirectory(DirectorySyncAction action) {
        return action == DirectorySyncAction.CREATE_DIRECTORY_LEFT
                || action == DirectorySyncAction.CREATE_DIRECTORY_RIGHT;
    }

    private static boolean isNewFileCopy(DirectorySyncAction action) {
        return action == DirectorySyncAction.COPY_FILE_TO_LEFT
                || action == DirectorySyncAction.COPY_FILE_TO_RIGHT;
    }

    /**
     * Falls back to the source root plus relative path when the row has no source item, as for
     * deletions.
     */
    private static String syncSourceLabel(DirectorySyncPlan plan, DirectorySyncPlanRow row) {
        FileItem source = syncSourceItem(row);
        if (source != null) {
            return OperationEntryLabels.labelPath(source);
        }
        return displayRootPath(plan == null ? null : plan.sourceRoot(), syncRelativePath(row));
    }

    private static String syncTargetLabel(DirectorySyncPlan plan, DirectorySyncPlanRow row) {
        return displayRootPath(plan == null ? null : plan.targetRoot(), syncRelativePath(row));
    }

    /**
     * Joins a root display path and a relative path with one slash, so "/data" or "/data/" with
     * "a/b" both give "/data/a/b"; a blank relative path returns the root alone.
     */
    private static String displayRootPath(PanelLocation root, String relativePath) {
        if (root == null) {
            return relativePath;
        }
        String base = root.displayPath();
        if (relativePath == null || relativePath.isBlank()) {
            return base;
        }
        return base.endsWith("/") ? base + relativePath : base + "/" + relativePath;
    }

    /**
     * Splits on "/" only and drops blank pieces, so "/a//b/" yields ["a", "b"] and leading,
     * trailing or doubled slashes are harmless.
     */
    private static List<String> pathSegments(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return List.of();
        }
        return Arrays.stream(relativePath.split("/"))
                .filter(segment -> !segment.isBlank())
                .toList();
    }

    /**
     * The leaf is the last non-blank segment, so "a/b/" gives "b"; a path with no segments throws
     * an invalid destination error.
     */
    private static String leafName(String relativePath) throws IOException {
        List<String> segments = pathSegments(relativePath);
        if (segments.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return segments.get(segments.size() - 1);
    }

    private static String syncRelativePath(DirectorySyncPlanRow row) {
        // "-" stands in for a missing row or path so labels and skipped lists never hold null or
        // blank text.
        return row == null || row.relativePath() == null || row.relativePath().isBlank() ? "-" : row.relativePath();
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so a bare
     * IOException is reported as "IOException".
     */
    private static String failureMessage(Exception failure) {
        if (failure == null) {
            return "";
        }
        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * Drops a leading "source -> " from messages that already name the source, for example
     * "src/a.txt -> dst/a.txt: denied" becomes "dst/a.txt: denied", and a message that is only the
     * prefix becomes the target label.
     */
    private static String transferFailureMessage(IOException failure, String sourceLabel, String targetLabel) {
        String message = failureMessage(failure);
        if (sourceLabel == null || sourceLabel.isBlank()) {
            return message;
        }
        String sourceToTargetPrefix = sourceLabel + " -> ";
        if (message.startsWith(sourceToTargetPrefix)) {
            String compacted = message.substring(sourceToTargetPrefix.length()).trim();
            return compacted.isBlank() ? targetLabel : compacted;
        }
        return message;
    }

    /**
     * Counts a transfer as a download when the source provider is remote and as an upload when the
     * destination is remote; both can be true at once.
     */
    private TransferBandwidthLimiter.TransferThrottle throttleFor(FileItem source, PanelLocation destinationDirectory) {
        boolean download = EntryProviders.isRemoteProviderId(source == null || source.entry() == null
                ? null
                : source.entry().providerId());
        boolean upload = EntryProviders.isRemoteProviderId(destinationDirectory == null
                ? null
                : destinationDirectory.providerId());
        return bandwidthLimiter.throttleFor(download, upload);
    }

    /**
     * Records a root's stable key only when a non-blank one can be found after the write.
     */
    private static void addCompletedTargetKey(
            List<String> completedTargetKeys,
            PanelLocation destinationDirectory,
            String targetName,
            EntryTransferTarget target
    ) {
        String targetKey = targetStableKey(destinationDirectory, targetName, target);
        if (targetKey != null && !targetKey.isBlank()) {
            completedTargetKeys.add(targetKey);
        }
    }

    /**
     * Lookup failures return null so a completed transfer is never turned into a failure just
     * because its key could not be read.
     */
    private static String targetStableKey(
            PanelLocation destinationDirectory,
            String targetName,
            EntryTransferTarget target
    ) {
        if (destinationDirectory == null || destinationDirectory.provider() == null
                || targetName == null || targetName.isBlank()) {
            return null;
        }
        try {
            EntryRef targetEntry = target.findChild(destinationDirectory, targetName);
            return targetEntry == null ? null : targetEntry.stableKey();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the zip provider only when source and destination are in the same archive through
     * the same provider instance; otherwise null.
     */
    private SameArchiveZipTarget sameArchiveZipTarget(FileItem source, PanelLocation destinationDirectory) {
        if (source == null || source.entry() == null || destinationDirectory == null) {
            return null;
        }
        if (!(source.entry().provider() instanceof ZipEntryProvider zipProvider)) {
            return null;
        }
        if (destinationDirectory.provider() != zipProvider) {
            return null;
        }
        Path sourceArchivePath = zipProvider.archivePath(source.entry());
        Path destinationArchivePath = zipProvider.archivePath(destinationDirectory);
        if (sourceArchivePath == null || !sourceArchivePath.equals(destinationArchivePath)) {
            return null;
        }
        return new SameArchiveZipTarget(zipProvider);
    }

    /**
     * Walks the staging tree and sorts paths in reverse so children come before their parents,
     * letting each directory be empty when it is deleted; every error is ignored.
     */
    private static void deleteStagingRoot(Path root) {
        if (root == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Blank or null provider ids are shown as "unknown" in diagnostic keys.
     */
    private static String providerLabel(String providerId) {
        return providerId == null || providerId.isBlank() ? "unknown" : providerId;
    }

    /**
     * Passed to ProgressInputStream as its check, so every read can block while paused or throw
     * when cancelled.
     */
    private void awaitIfPausedAndCheckCancelled() {
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
    }

    private ResolutionOutcome resolveConflict(
            OperationType type,
            FileItem source,
            PanelLocation destinationDirectory,
            String requestedTargetName,
            EntryConflictResolver conflictResolver
    ) throws IOException {
        // Looks entries up through the provider directly rather than through a transfer target.
        return resolveConflict(type, source, destinationDirectory, requestedTargetName, conflictResolver, EntryTransferTarget.providerBacked());
    }

    /**
     * Asks the resolver about each name clash until the name is free or a final answer comes; a
     * rename is checked again, so "a.txt" renamed to "a (1).txt" that also exists leads to a
     * second prompt.
     */
    private ResolutionOutcome resolveConflict(
            OperationType type,
            FileItem source,
            PanelLocation destinationDirectory,
            String requestedTargetName,
            EntryConflictResolver conflictResolver,
            EntryTransferTarget target
    ) throws IOException {
        String targetName = requestedTargetName;
        for (EntryRef existing = target.findChild(destinationDirectory, targetName); existing != null;
             existing = target.findChild(destinationDirectory, targetName)) {
            // The source itself at the target name is passed through;
            // validateKnownSingleItemFailure then rejects it as copying an entry onto itself.
            if (sameEntry(source.entry(), existing)) {
                return ResolutionOutcome.use(targetName);
            }
            // A file and a directory can never replace each other, so a kind mismatch throws
            // before the user is asked.
            ensureCompatibleTargetType(source, destinationDirectory, targetName, existing);
            // Without a resolver every clash is overwritten; with one, the dialog gets a
            // placeholder target item and a free name suggestion.
            EntryConflictResolution resolution = conflictResolver == null
                    ? new EntryConflictResolution(ConflictStrategy.OVERWRITE, targetName, true)
                    : conflictResolver.resolve(
                            type,
                            source,
                            conflictTargetItem(existing, targetName, source.directory()),
                            source.fileName(),
                            OperationEntryLabels.displayTarget(destinationDirectory, targetName),
                            suggestAvailableTargetName(destinationDirectory, targetName, target)
                    );
            // A null answer is treated the same as an explicit cancel.
            if (resolution == null || resolution.strategy() == ConflictStrategy.CANCEL) {
                return ResolutionOutcome.cancel();
            }
            if (resolution.strategy() == ConflictStrategy.SKIP) {
                return ResolutionOutcome.skip();
            }
            // Any strategy other than rename, skip or cancel keeps the current name, which the
            // copy then writes over.
            if (resolution.strategy() != ConflictStrategy.RENAME) {
                return ResolutionOutcome.use(targetName);
            }
            targetName = resolution.targetName();
        }
        return ResolutionOutcome.use(targetName);
    }

    /**
     * Suggests the first free name by inserting " (n)" before the last extension, for example
     * "report.tar.gz" gives "report.tar (1).gz", and a blank name starts from "item".
     */
    private String suggestAvailableTargetName(PanelLocation destinationDirectory, String requestedTargetName, EntryTransferTarget target) throws IOException {
        String originalName = requestedTargetName == null || requestedTargetName.isBlank() ? "item" : requestedTargetName;
        String baseName = originalName;
        String extension = "";
        int dotIndex = originalName.lastIndexOf('.');
        // dotIndex must be above zero, so a name such as ".bashrc" keeps its dot and becomes
        // ".bashrc (1)".
        if (dotIndex > 0) {
            baseName = originalName.substring(0, dotIndex);
            extension = originalName.substring(dotIndex);
        }

        String candidate = originalName;
        int counter = 1;
        // Probes the destination from the original name onward, so the name itself is returned
        // when it is already free.
        while (target.findChild(destinationDirectory, candidate) != null) {
            candidate = baseName + " (" + counter + ")" + extension;
            counter++;
        }
        return candidate;
    }

    /**
     * Builds a placeholder item for the conflict dialog with zero size and epoch time, using the
     * source's directory flag and falling back to the entry's stable key when the name is blank.
     */
    private static FileItem conflictTargetItem(EntryRef existing, String targetName, boolean directory) {
        if (existing == null) {
            return null;
        }
        return FileItem.from(
                existing,
                null,
                targetName == null || targetName.isBlank() ? existing.stableKey() : targetName,
                0L,
                Instant.EPOCH,
                "",
                directory
        );
    }

    /**
     * Judges the existing entry a directory when the provider can turn it into a location, and
     * throws when that differs from the source's kind.
     */
    private static void ensureCompatibleTargetType(
            FileItem source,
            PanelLocation destinationDirectory,
            String targetName,
            EntryRef existingTarget
    ) throws IOException {
        if (source == null || destinationDirectory == null || existingTarget == null) {
            return;
        }
        boolean targetDirectory = destinationDirectory.provider().locationForEntry(existingTarget) != null;
        if (source.directory() != targetDirectory) {
            throw new IOException(I18n.tr("error.conflicting_target_type", targetName));
        }
    }

    private EntryRef validateKnownSingleItemFailure(
            FileItem source,
            PanelLocation destinationDirectory,
            String targetName
    ) throws IOException {
        // Uses provider-backed lookups, as needed by the public validateSingleItemTransfer.
        return validateKnownSingleItemFailure(source, destinationDirectory, targetName, EntryTransferTarget.providerBacked());
    }

    /**
     * Rejects copying a directory into its own subtree and copying an entry onto itself, and
     * returns the entry already at the target name, or null.
     */
    private EntryRef validateKnownSingleItemFailure(
            FileItem source,
            PanelLocation destinationDirectory,
            String targetName,
            EntryTransferTarget target
    ) throws IOException {
        EntryRef existingTarget = target.findChild(destinationDirectory, targetName);
        if (wouldCopyIntoSelf(source, destinationDirectory, targetName)) {
            throw new IOException(I18n.tr("error.copy_into_self", source.fileName()));
        }
        if (existingTarget != null && sameEntry(source.entry(), existingTarget)) {
            throw new IOException(I18n.tr("error.same_source_target", source.fileName()));
        }
        return existingTarget;
    }

    private static void ensureDestinationDirectory(PanelLocation destinationDirectory) throws IOException {
        if (destinationDirectory == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
    }

    /**
     * Two entries match when their stable keys are equal or, for ftp, sftp or s3 with the same
     * provider id, when their display URIs point to the same host, port, user and path.
     */
    private static boolean sameEntry(EntryRef left, EntryRef right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.stableKey().equals(right.stableKey())) {
            return true;
        }
        if (!Objects.equals(left.providerId(), right.providerId())) {
            return false;
        }
        RemoteResourceIdentity leftIdentity = remoteIdentity(left.providerId(), left.provider().displayEntryPath(left));
        RemoteResourceIdentity rightIdentity = remoteIdentity(right.providerId(), right.provider().displayEntryPath(right));
        return leftIdentity != null && leftIdentity.sameResource(rightIdentity);
    }

    /**
     * Detects a directory whose target would lie inside itself: for local sources by path prefix,
     * for ftp, sftp or s3 by endpoint and directory path prefix; every other case returns false.
     */
    private static boolean wouldCopyIntoSelf(FileItem source, PanelLocation destinationDirectory, String targetName) {
        if (source == null || !source.directory() || source.entry() == null || destinationDirectory == null) {
            return false;
        }
        String sourceKey = source.entry().stableKey();
        if (sourceKey.startsWith("local:") && destinationDirectory.localPath() != null && source.path() != null) {
            Path sourcePath = source.path().toAbsolutePath().normalize();
            // Path.startsWith compares whole names, so "/data/docs" copied to
            // "/data/docs/sub/docs" is caught while "/data/docs2" is not.
            Path targetPath = destinationDirectory.localPath().resolve(targetName).toAbsolutePath().normalize();
            return targetPath.startsWith(sourcePath);
        }
        if (!Objects.equals(source.entry().providerId(), destinationDirectory.providerId())) {
            return false;
        }
        RemoteResourceIdentity sourceIdentity = remoteDirectoryIdentity(
                source.entry().providerId(),
                source.entry().provider().displayEntryPath(source.entry())
        );
        RemoteResourceIdentity targetIdentity = remoteDirectoryIdentity(
                destinationDirectory.providerId(),
                OperationEntryLabels.displayTarget(destinationDirectory, targetName)
        );
        // Both paths end in "/", so "/a/b/" only matches paths under "/a/b" and not "/a/bc/".
        return sourceIdentity != null
                && sourceIdentity.sameEndpoint(targetIdentity)
                && targetIdentity.normalizedDirectoryPath().startsWith(sourceIdentity.normalizedDirectoryPath());
    }

    private static RemoteResourceIdentity remoteIdentity(String providerId, String pathText) {
        return remoteIdentity(providerId, pathText, false);
    }

    private static RemoteResourceIdentity remoteDirectoryIdentity(String providerId, String pathText) {
        return remoteIdentity(providerId, pathText, true);
    }

    /**
     * Parses a display path as a URI into an endpoint identity for ftp, sftp and s3 only; a scheme
     * that differs from the provider, a missing host or any parse error gives null.
     */
    private static RemoteResourceIdentity remoteIdentity(String providerId, String pathText, boolean directory) {
        if (providerId == null || pathText == null || pathText.isBlank()) {
            return null;
        }
        String normalizedProviderId = providerId.toLowerCase(Locale.ROOT);
        if (!"ftp".equals(normalizedProviderId) && !"sftp".equals(normalizedProviderId) && !"s3".equals(normalizedProviderId)) {
            return null;
        }
        try {
            URI uri = URI.create(pathText);
            if (!normalizedProviderId.equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isBlank()) {
                return null;
            }
            // Only the user part of user info is kept, so two URIs differing only in the password
            // text still describe the same endpoint.
            String userInfo = uri.getUserInfo();
            String username = "";
            if (userInfo != null && !userInfo.isBlank()) {
                int separator = userInfo.indexOf(':');
                username = separator >= 0 ? userInfo.substring(0, separator) : userInfo;
            }
            String path = normalizeRemotePath(uri.getPath(), directory);
            return new RemoteResourceIdentity(
                    normalizedProviderId,
                    uri.getHost().toLowerCase(Locale.ROOT),
                    effectiveRemotePort(normalizedProviderId, uri.getPort()),
                    username,
                    path
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int effectiveRemotePort(String providerId, int port) {
        if (port >= 0) {
            return port;
        }
        return switch (providerId) {
            case "ftp" -> 21;
            case "sftp" -> 22;
            case "s3" -> 443;
            default -> -1;
        };
    }

    /**
     * Normalizes a remote path to start with "/": as a directory "a/b" becomes "/a/b/", as a file
     * "/a/b/" becomes "/a/b", and a blank path or "/" stays "/".
     */
    private static String normalizeRemotePath(String path, boolean directory) {
        String normalized = path == null || path.isBlank() ? "/" : path;
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        if (directory) {
            return normalized.endsWith("/") ? normalized : normalized + "/";
        }
        return normalized.length() > 1 && normalized.endsWith("/")
                ? normalized.substring(0, normalized.length() - 1)
                : normalized;
    }

    /**
     * Exactly one of three outcomes: a target name to use, a skip or a cancel; skip and cancel
     * carry no name.
     */
    private record ResolutionOutcome(String targetName, boolean skipped, boolean cancelled) {
        static ResolutionOutcome use(String targetName) {
            return new ResolutionOutcome(targetName, false, false);
        }

        static ResolutionOutcome skip() {
            return new ResolutionOutcome(null, true, false);
        }

        static ResolutionOutcome cancel() {
            return new ResolutionOutcome(null, false, true);
        }
    }

    /**
     * The anchor is the first source entry, used to open the read session covering the whole
     * batch.
     */
    private record ZipSourceBatch(ZipEntryProvider provider, EntryRef anchor) {
    }

    private record ZipReadSource(ZipEntryProvider provider, EntryRef anchor) {
    }

    private record SameArchiveZipTarget(ZipEntryProvider provider) {
    }

    private record StagedZipTree(int itemCount) {
    }

    /**
     * Pairs the progress accumulator with the root trees it was built from.
     */
    private record TransferPlan(OperationProgressAccumulator accumulator, List<OperationSourceTree> sources) {
        private TransferPlan {
            // Stores an unmodifiable copy so the transfer loop iterates a fixed list; a null list
            // becomes empty, while null elements make List.copyOf throw.
            sources = sources == null ? List.of() : List.copyOf(sources);
        }
    }

    /**
     * Endpoint and path of an ftp, sftp or s3 resource, built by remoteIdentity for comparison
     * only.
     */
    private record RemoteResourceIdentity(
            String providerId,
            String host,
            int port,
            String username,
            String normalizedPath
    ) {
        boolean sameResource(RemoteResourceIdentity other) {
            return sameEndpoint(other)
                    && Objects.equals(normalizedPath, other.normalizedPath);
        }

        /**
         * Compares provider, host, port and user but not the path, so two locations on one server
         * always share an endpoint.
         */
        boolean sameEndpoint(RemoteResourceIdentity other) {
            return other != null
                    && Objects.equals(providerId, other.providerId)
                    && Objects.equals(host, other.host)
                    && port == other.port
                    && Objects.equals(username, other.username);
        }

        /**
         * Adds a trailing slash if needed so prefix checks stop at whole path segments.
         */
        String normalizedDirectoryPath() {
            return normalizedPath.endsWith("/") ? normalizedPath : normalizedPath + "/";
        }
    }

    /**
     * Wraps an input stream to check pause and cancel before each read, throttle the bytes read
     * and report them to a progress consumer.
     */
    private static final class ProgressInputStream extends FilterInputStream {
        private final LongConsumer consumer;
        private final Runnable cancellationCheck;
        private final TransferBandwidthLimiter.TransferThrottle throttle;

        private ProgressInputStream(
                InputStream input,
                LongConsumer consumer,
                Runnable cancellationCheck,
                TransferBandwidthLimiter.TransferThrottle throttle
        ) {
            super(input);
            this.consumer = consumer;
            // A null check becomes a no-op so reads never need a null test.
            this.cancellationCheck = cancellationCheck == null ? () -> {
            } : cancellationCheck;
            this.throttle = throttle;
        }

        @Override
        public int read() throws IOException {
            // The check runs before reading, so a cancel is noticed at the next read without
            // waiting for more data.
            cancellationCheck.run();
            int read = super.read();
            // End of stream returns -1 and is neither throttled nor reported.
            if (read >= 0) {
                throttle(1L);
                consumer.accept(1L);
            }
            return read;
        }

        /**
         * FilterInputStream's read(byte[]) calls this method, so bulk reads are counted here too.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            cancellationCheck.run();
            int read = super.read(b, off, len);
            // Only positive counts are passed on; a zero-length read or end of stream reports
            // nothing.
            if (read > 0) {
                throttle(read);
                consumer.accept(read);
            }
            return read;
        }

        /**
         * A null throttle means no limit; otherwise the same pause and cancel check is handed to
         * the throttle while it waits.
         */
        private void throttle(long bytes) throws IOException {
            if (throttle != null) {
                throttle.throttle(bytes, cancellationCheck);
            }
        }
    }
}
