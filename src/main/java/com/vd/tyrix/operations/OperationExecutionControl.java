/*
 * Lets a controller thread pause, resume and cancel a worker thread that calls awaitIfPaused and
 * checkCancelled at its checkpoints. Both flags are volatile for lock-free reads, and pauseLock
 * guards the changes that must wake a waiting worker.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;

import java.util.concurrent.CancellationException;

public class OperationExecutionControl implements OperationRuntimeControl {
    private final Object pauseLock = new Object();
    private volatile boolean paused;
    private volatile boolean cancelRequested;

    @Override
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            // Only resuming wakes waiters; pausing just sets the flag for the worker's next
            // checkpoint.
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void resetPauseState() {
        cancelRequested = false;
        setPaused(false);
    }

    @Override
    public void requestCancel() {
        synchronized (pauseLock) {
            cancelRequested = true;
            // Clearing the pause lets a paused worker leave its wait loop; the cancellation then
            // surfaces at its next checkCancelled call.
            paused = false;
            pauseLock.notifyAll();
        }
    }

    @Override
    public boolean isCancellationRequested() {
        return cancelRequested;
    }

    @Override
    public void awaitIfPaused() {
        synchronized (pauseLock) {
            while (paused) {
                checkCancelled();
                try {
                    // The timed wait rechecks cancel and interrupt status every 100 ms even if no
                    // notify arrives.
                    pauseLock.wait(100L);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag before turning the interrupt into a
                    // cancellation.
                    Thread.currentThread().interrupt();
                    throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
                }
            }
        }
    }

    @Override
    public void checkCancelled() {
        if (cancelRequested || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
