/*
 * Deletes a selection of FileItems, either permanently or through the provider's trash, in two
 * phases. createDeletePlan first walks the sources into OperationSourceTree roots and reports
 * listing progress. delete then processes each root in order, counting successes and collecting
 * failures together with retry keys. The shared OperationRuntimeControl is reset at the start of
 * each run and checked for pause and cancel before every provider call. A failure that the
 * classifier marks as aborting ends the loop and queues every later root for retry.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.ZipEntryProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class DeleteService {
    private final OperationRuntimeControl runtimeControl;
    private final OperationChildrenLister childrenLister;
    private final OperationProgressListener progressListener;

    DeleteService(
            OperationRuntimeControl runtimeControl,
            OperationChildrenLister childrenLister,
            OperationProgressListener progressListener
    ) {
        this.runtimeControl = runtimeControl;
        this.childrenLister = childrenLister;
        // A null listener is swapped for a no-op one, so later progress calls never need a null
        // check.
        this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
    }

    OperationResult delete(List<FileItem> sources) throws IOException {
        return delete(sources, false);
    }

    /**
     * A failed root is recorded and the loop moves on, unless the classifier says the failure
     * aborts the operation. In that case the roots from i+1 to the end are also added to
     * failedSourceKeys. For example, with roots A, B and C and an aborting failure on A, keys for
     * A, B and C are all recorded and processed stays 0.
     */
    OperationResult delete(List<FileItem> sources, boolean moveToTrash) throws IOException {
        runtimeControl.resetPauseState();
        OperationCapabilityMatrix.requireSelection(sources);
        DeletePlan plan = createDeletePlan(sources, moveToTrash);
        OperationProgressAccumulator progress = plan.accumulator();
        List<OperationFailure> failures = new ArrayList<>();
        List<String> failedSourceKeys = new ArrayList<>();
        int processed = 0;
        boolean aborted = false;
        List<OperationSourceTree> trees = plan.sources();
        for (int i = 0; i < trees.size(); i++) {
            OperationSourceTree root = trees.get(i);
            FileItem item = root.item();
            try {
                if (moveToTrash) {
                    moveToTrash(root, progress);
                } else {
                    deleteRecursively(root, progress);
                }
                // This counts top-level roots only, while the total passed to the result comes
                // from the accumulator's item count.
                processed++;
            } catch (IOException e) {
                OperationFailure failure = OperationFailureClassifier.failure(
                        OperationEntryLabels.labelPath(item),
                        e.getMessage(),
                        e
                );
                failures.add(failure);
                OperationRetrySourceKeys.add(failedSourceKeys, item);
                if (OperationFailureClassifier.abortsOperation(failure)) {
                    aborted = true;
                    OperationRetrySourceKeys.addRemainingTrees(failedSourceKeys, trees, i + 1);
                    break;
                }
            }
        }
        return new OperationResult(
                OperationType.DELETE,
                processed,
                0,
                progress.totalItems(),
                List.of(),
                failures,
                List.of(),
                failedSourceKeys,
                aborted
        );
    }

    private DeletePlan createDeletePlan(List<FileItem> sources, boolean moveToTrash) throws IOException {
        long totalStarted = OperationDiagnostics.start();
        long treeStarted = OperationDiagnostics.start();
        OperationProgressReporter.phase(progressListener, OperationType.DELETE, I18n.tr("status.preparing_delete"));
        OperationChildrenLister progressChildrenLister = OperationProgressReporter.withDirectoryListingProgress(
                OperationType.DELETE,
                progressListener,
                childrenLister
        );
        // The trash path builds the tree without a descendant predicate. Permanent delete passes
        // deleteHandlesDescendants to the builder.
        OperationSourceTreeSnapshot snapshot = moveToTrash
                ? OperationSourceTreeBuilder.build(
                sources,
                progressChildrenLister,
                runtimeControl
        ) : OperationSourceTreeBuilder.build(
                sources,
                progressChildrenLister,
                runtimeControl,
                DeleteService::deleteHandlesDescendants
        );
        OperationDiagnostics.record("precalc.delete.sourceTree", treeStarted);
        OperationDiagnostics.record("precalc.delete.total", totalStarted);
        return new DeletePlan(OperationProgressAccumulator.forDelete(snapshot, progressListener, moveToTrash), snapshot.roots());
    }

    private void moveToTrash(OperationSourceTree tree, OperationProgressAccumulator progress)
            throws IOException {
        FileItem item = tree.item();
        // The second check, just before the provider call, makes a pause or cancel that arrives
        // during the capability test take effect before anything is moved.
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        if (!canMoveToTrash(item)) {
            throw new IOException(I18n.tr("error.trash_not_supported"));
        }
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        item.entry().provider().moveToTrash(item.entry());
        // The root is credited as one item carrying the byte total of its whole tree, because its
        // descendants are never visited one by one on this path.
        progress.advanceItem(
                OperationEntryLabels.labelPath(item),
                null,
                tree.totalBytes(),
                I18n.tr("status.deleting_item", item.fileName())
        );
    }

    /**
     * Deletion is post-order: all children are deleted before provider.delete runs on their
     * parent. Directories backed by ZipEntryProvider skip the walk and are handled by a single
     * batch call.
     */
    void deleteRecursively(OperationSourceTree tree, OperationProgressAccumulator progress)
            throws IOException {
        FileItem item = tree.item();
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        if (canUseBatchZipSubtreeDelete(item)) {
            deleteZipSubtree(tree, progress);
            return;
        }
        if (item.directory()) {
            // Sorting a copy leaves tree.children() in its own order. Because Boolean orders false
            // before true, files come first, and List.sort is stable, so each group keeps its
            // listing order.
            List<OperationSourceTree> children = new ArrayList<>(tree.children());
            // Files first, then subdirectories.
            children.sort(Comparator.comparing(child -> child.item().directory()));
            for (OperationSourceTree child : children) {
                deleteRecursively(child, progress);
            }
        }
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        item.entry().provider().delete(item.entry());
        // A directory adds 0 bytes but still advances the item count once, so byte progress
        // reflects file contents only.
        progress.advanceItem(
                OperationEntryLabels.labelPath(item),
                null,
                item.directory() ? 0L : item.sizeBytes(),
                I18n.tr("status.deleting_item", item.fileName())
        );
    }

    /**
     * The directory is passed to provider.delete once, with no per-child calls. advanceBatch then
     * credits tree.itemCount() items and tree.totalBytes() bytes in one step; for example, a
     * folder of 10 entries totalling 4 MB moves progress by 10 items and 4 MB at once.
     */
    private void deleteZipSubtree(OperationSourceTree tree, OperationProgressAccumulator progress)
            throws IOException {
        FileItem item = tree.item();
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        item.entry().provider().delete(item.entry());
        progress.advanceBatch(
                OperationEntryLabels.labelPath(item),
                null,
                tree.itemCount(),
                tree.totalBytes(),
                I18n.tr("status.deleting_item", item.fileName())
        );
    }

    private static boolean canUseBatchZipSubtreeDelete(FileItem item) {
        // Only directories qualify, so a single zip file entry still goes through the normal
        // per-item path.
        return item != null && item.directory() && item.entry() != null && item.entry().provider() instanceof ZipEntryProvider;
    }

    static boolean deleteHandlesDescendants(FileItem item) {
        // This is the predicate for building the permanent-delete tree. A null item or entry gives
        // false without asking any provider.
        return item != null && item.entry() != null && item.entry().provider().deleteHandlesDescendants(item.entry());
    }

    static boolean canMoveAllToTrash(List<FileItem> sources) {
        return OperationCapabilityMatrix.canMoveAllToTrash(sources);
    }

    private static boolean canMoveToTrash(FileItem item) {
        return OperationCapabilityMatrix.sourceSupports(item, OperationCapability.MOVE_TO_TRASH);
    }

    private record DeletePlan(OperationProgressAccumulator accumulator, List<OperationSourceTree> sources) {
        private DeletePlan {
            // A null list becomes empty and any other list is copied, so the plan cannot change
            // after it is built. List.copyOf throws if an element is null.
            sources = sources == null ? List.of() : List.copyOf(sources);
        }
    }
}
