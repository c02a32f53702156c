/*
 * Builds one lister that asks each parent's own provider for its children, and creates the delete
 * and transfer services around a single execution control. Each public operation delegates to one
 * of the two services. The OperationProgressControl methods forward to that same control, so a
 * pause or cancel reaches whichever operation is running.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;

/**
 * Copy, move, delete and synchronisation over any provider, with one pause and cancel control
 * for whatever runs.
 */
public final class VirtualFileOperations implements OperationProgressControl {
    /**
     * One instance shared by both services, so the switches below act on whichever of them runs.
     */
    private final OperationExecutionControl control = new OperationExecutionControl();
    private final DeleteService deleteService;
    private final TransferService transferService;

    public VirtualFileOperations(OperationProgressListener progressListener, TransferBandwidthLimiter bandwidthLimiter) {
        OperationChildrenLister lister = parent -> parent.entry().provider().listChildren(parent.entry(), true);
        deleteService = new DeleteService(control, lister, progressListener);
        // Created after the delete service because it takes that service as an argument.
        transferService = new TransferService(control, lister, progressListener, deleteService, bandwidthLimiter);
    }

    public OperationResult copy(List<FileItem> sources, PanelLocation destination, EntryConflictResolver resolver)
            throws IOException {
        return transferService.copy(sources, destination, resolver);
    }

    /**
     * Sources must come from a location that allows moving them away.
     */
    public OperationResult move(List<FileItem> sources, PanelLocation destination, EntryConflictResolver resolver)
            throws IOException {
        return transferService.move(sources, destination, resolver);
    }

    public OperationResult delete(List<FileItem> sources, boolean moveToTrash) throws IOException {
        return deleteService.delete(sources, moveToTrash);
    }

    public OperationResult synchronize(DirectorySyncPlan plan, EntryConflictResolver resolver) throws IOException {
        // Synchronisation runs through the transfer service with the caller's conflict resolver.
        return transferService.synchronize(plan, resolver);
    }

    public boolean canMoveToTrash(List<FileItem> sources) {
        // A static check that needs no control or lister, so it can be asked before any operation
        // starts.
        return DeleteService.canMoveAllToTrash(sources);
    }

    public void validateSingleItemTransfer(FileItem source, PanelLocation destination) throws IOException {
        transferService.validateSingleItemTransfer(source, destination);
    }

    @Override
    public void resetPauseState() {
        control.resetPauseState();
    }

    @Override
    public void requestCancel() {
        control.requestCancel();
    }

    @Override
    public void setPaused(boolean paused) {
        control.setPaused(paused);
    }

    @Override
    public boolean isPaused() {
        return control.isPaused();
    }

    @Override
    public boolean isCancellationRequested() {
        return control.isCancellationRequested();
    }
}
