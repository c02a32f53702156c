/*
 * Runs one long task at a time on a SwingWorker while driving a progress dialog, toolbar
 * enablement and listener callbacks. run() resets the per-run fields, disables the toolbar, may
 * show the dialog at once and starts the worker. The task reports through updateProgress, which
 * feeds the observer and shows the dialog lazily. The dialog's pause, background and cancel
 * buttons call back into this class, and runningInBackground decides whether done() reports
 * through the foreground or background listener methods. done() clears the per-run fields and
 * re-enables the toolbar in its finally block, so isRunning stays true until completion handling
 * has finished.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationFailureClassifier;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationProgressControl;

import java.awt.Component;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ActivityProgressExecutor<T> {
    private final JFrame parentFrame;
    private final JToolBar toolBar;
    private final Runnable refreshAction;
    private final ErrorHandler errorHandler;
    private final OperationProgressDialogsView operationDialogs;

    /**
     * Optional; when null the dialog gets no pause button and cancellation interrupts the worker
     * instead of asking the task to stop.
     */
    private OperationProgressControl progressControl;
    /**
     * Non-null only while a run is active: set in run() and cleared in done(); several posted UI
     * actions check it so late events after completion are dropped.
     */
    private SwingWorker<T, Void> currentWorker;
    private OperationProgress currentProgress;
    private String currentDialogTitle;
    private String currentErrorTitle;
    /**
     * Starts as COMPLETED so an idle executor is not reported as running.
     */
    private OperationExecutionState currentState = OperationExecutionState.COMPLETED;
    /**
     * No-op listener and observer defaults, also substituted by the setters for null, let the rest
     * of the class call them without null checks.
     */
    private ExecutionListener<T> executionListener = new ExecutionListener<>() {
    };
    private Consumer<OperationProgress> progressObserver = progress -> {
    };
    private boolean runningInBackground;
    /**
     * Keeps the dialog from being opened twice in one run; reset by run().
     */
    private boolean progressDialogShown;
    private boolean currentShowProgressBar;
    private boolean cancelable = true;
    /**
     * When false the dialog first appears on the first updateProgress call rather than when the
     * run starts.
     */
    private boolean showProgressDialogImmediately = true;

    public ActivityProgressExecutor(
            JFrame parentFrame,
            JToolBar toolBar,
            Runnable refreshAction,
            ErrorHandler errorHandler
    ) {
        this(parentFrame, toolBar, refreshAction, errorHandler, new OperationProgressDialogs());
    }

    public ActivityProgressExecutor(
            JFrame parentFrame,
            JToolBar toolBar,
            Runnable refreshAction,
            ErrorHandler errorHandler,
            OperationProgressDialogsView operationDialogs
    ) {
        this.parentFrame = parentFrame;
        this.toolBar = toolBar;
        this.refreshAction = refreshAction;
        this.errorHandler = errorHandler;
        this.operationDialogs = operationDialogs;
    }

    public void attachProgressOperations(OperationProgressControl progressControl) {
        this.progressControl = progressControl;
        // Rebuilds the dialog buttons, since whether a pause button is offered depends on
        // progressControl being present.
        refreshProgressDialogControls();
    }

    public void setExecutionListener(ExecutionListener<T> executionListener) {
        this.executionListener = executionListener == null ? new ExecutionListener<>() {
        } : executionListener;
    }

    public void setProgressObserver(Consumer<OperationProgress> progressObserver) {
        this.progressObserver = progressObserver == null ? progress -> {
        } : progressObserver;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        refreshProgressDialogControls();
    }

    public void setShowProgressDialogImmediately(boolean showProgressDialogImmediately) {
        this.showProgressDialogImmediately = showProgressDialogImmediately;
    }

    /**
     * May be called from the worker thread: the observer runs on the calling thread, while dialog
     * work is posted to the event thread, where the currentWorker check drops updates arriving
     * after done() has cleared the run.
     */
    public void updateProgress(OperationProgress progress) {
        currentProgress = progress;
        progressObserver.accept(progress);
        SwingUtilities.invokeLater(() -> {
            if (currentWorker == null) {
                return;
            }
            ensureProgressDialogVisible();
            operationDialogs.update(progress, currentState);
        });
    }

    void run(
            OperationTask<T> operationTask,
            String dialogTitle,
            String inProgressMessage,
            String errorTitle,
            boolean showProgressBar
    ) {
        // Supplies a no-op completion handler.
        run(operationTask, dialogTitle, inProgressMessage, errorTitle, showProgressBar, result -> {
        });
    }

    public void run(
            OperationTask<T> operationTask,
            String dialogTitle,
            String inProgressMessage,
            String errorTitle,
            boolean showProgressBar,
            Consumer<T> completionHandler
    ) {
        if (progressControl != null) {
            // Clears any pause left over from an earlier run before the new task starts.
            progressControl.resetPauseState();
        }
        currentDialogTitle = dialogTitle;
        currentErrorTitle = errorTitle;
        currentProgress = null;
        currentState = OperationExecutionState.RUNNING;
        currentShowProgressBar = showProgressBar;
        progressDialogShown = false;
        runningInBackground = false;
        setBusy(true);

        SwingWorker<T, Void> worker = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                return operationTask.run();
            }

            @Override
            protected void done() {
                operationDialogs.hideProgressDialog();
                // Snapshots the background flag and title before the branches below reset
                // runningInBackground and the finally block clears the title.
                boolean completedInBackground = runningInBackground;
                String dialogTitle = currentDialogTitle;
                try {
                    // True when the worker was cancelled via cancel(true); get() would otherwise
                    // throw CancellationException here.
                    if (isCancelled()) {
                        currentState = OperationExecutionState.CANCELLED;
                        runningInBackground = false;
                        refreshAction.run();
                        setBusy(false);
                        executionListener.onCancelled(completedInBackground);
                        return;
                    }
                    T result = get();
                    currentState = OperationExecutionState.COMPLETED;
                    // The completion handler runs before refreshAction and the listener, so both
                    // see its effects.
                    if (completionHandler != null) {
                        completionHandler.accept(result);
                    }
                    refreshAction.run();
                    if (completedInBackground) {
                        runningInBackground = false;
                        executionListener.onCompletedInBackground(dialogTitle, result);
                    } else {
                        executionListener.onCompletedInForeground(result);
                    }
                } catch (Exception ex) {
                    // get() wraps a task's exception in an ExecutionException, so the cause is
                    // unwrapped: a task throwing IOException yields that IOException here.
                    var cause = ex.getCause() == null ? ex : ex.getCause();
                    // A cooperative cancel through progressControl usually ends with the task
                    // throwing, so this is treated as a cancellation rather than a failure.
                    if (isCancellation(cause)) {
                        currentState = OperationExecutionState.CANCELLED;
                        runningInBackground = false;
                        refreshAction.run();
                        setBusy(false);
                        executionListener.onCancelled(completedInBackground);
                        return;
                    }
                    // A non-Exception cause such as an Error is wrapped so listeners and the error
                    // handler always receive an Exception.
                    var error = cause instanceof Exception exception ? exception : new Exception(cause);
                    // Backgrounded failures are only passed to the listener; no error dialog is
                    // shown.
                    if (completedInBackground) {
                        runningInBackground = false;
                        executionListener.onFailedInBackground(dialogTitle, OperationFailureClassifier.toUserFacingException(error));
                        return;
                    }
                    var userFacingError = OperationFailureClassifier.toUserFacingException(error);
                    errorHandler.showError(errorTitle, userFacingError);
                    executionListener.onFailedInForeground(userFacingError);
                } finally {
                    // Runs on every path, including the early returns above, so the next run
                    // starts with cleared state.
                    if (progressControl != null) {
                        progressControl.resetPauseState();
                    }
                    currentDialogTitle = null;
                    currentErrorTitle = null;
                    currentProgress = null;
                    currentWorker = null;
                    setBusy(false);
                }
            }
        };

        // Assigned before execute() so progress updates posted by the task are not dropped by the
        // currentWorker checks.
        currentWorker = worker;
        if (showProgressDialogImmediately) {
            // Off the event thread this blocks until the dialog is shown, so it is visible before
            // the task starts.
            showProgressDialogNow();
        }
        worker.execute();
    }

    public void restoreFromBackground() {
        SwingUtilities.invokeLater(() -> {
            // Rechecked on the event thread because done() may have finished the run since the
            // request was made.
            if (currentWorker == null || !runningInBackground) {
                return;
            }
            restoreProgressDialogFromBackground();
        });
    }

    public void cancel() {
        // When cancellation is disabled the request is ignored outright.
        if (!cancelable) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (currentWorker != null) {
                cancelCurrentOperation();
            }
        });
    }

    public boolean isRunning() {
        return currentWorker != null;
    }

    public boolean isRunningInBackground() {
        return currentWorker != null && runningInBackground;
    }

    private void setBusy(boolean busy) {
        if (toolBar == null) {
            return;
        }
        // Disables the toolbar itself and each of its direct child components.
        toolBar.setEnabled(!busy);
        for (Component component : toolBar.getComponents()) {
            component.setEnabled(!busy);
        }
    }

    /**
     * With progressControl, cancellation is cooperative: the flag is set and any pause lifted so a
     * paused task can see it, and the worker is not interrupted; without it, cancel(true)
     * interrupts the worker and isCancelled() becomes true in done().
     */
    private void cancelCurrentOperation() {
        currentState = OperationExecutionState.CANCELLED;
        if (progressControl != null) {
            progressControl.requestCancel();
            progressControl.setPaused(false);
            SwingUtilities.invokeLater(() -> operationDialogs.update(currentProgress, currentState));
            return;
        }
        if (currentWorker != null) {
            currentWorker.cancel(true);
        }
    }

    public void sendToBackground() {
        // Ignored when idle or already backgrounded.
        if (currentWorker == null || runningInBackground) {
            return;
        }
        // Captures paused or running before currentState is overwritten with BACKGROUNDED, so the
        // listener receives the real state.
        var backgroundExecutionState = currentExecutionState();
        currentState = OperationExecutionState.BACKGROUNDED;
        runningInBackground = true;
        if (currentProgress != null) {
            // Pushes the latest progress to the observer so a background indicator starts from the
            // current value.
            progressObserver.accept(currentProgress);
        }
        // The toolbar is re-enabled while the task keeps running.
        setBusy(false);
        // A task whose done() ran first has already been reported, so nothing is sent.
        SwingUtilities.invokeLater(() -> {
            if (currentWorker == null) {
                return;
            }
            operationDialogs.sendToBackground();
            executionListener.onSentToBackground(currentDialogTitle, backgroundExecutionState);
        });
    }

    private void restoreProgressDialogFromBackground() {
        // Recomputed from the pause flag because currentState holds BACKGROUNDED while in the
        // background.
        currentState = currentExecutionState();
        runningInBackground = false;
        setBusy(true);
        SwingUtilities.invokeLater(() -> {
            ensureProgressDialogVisible();
            operationDialogs.restoreFromBackground(currentState);
            executionListener.onRestoredFromBackground(currentState);
        });
    }

    private void ensureProgressDialogVisible() {
        if (progressDialogShown) {
            return;
        }
        // The pause callback is passed only when progressControl exists and the cancel callback
        // only when cancelable is set; null removes the corresponding control.
        operationDialogs.showProgressDialog(
                parentFrame,
                currentDialogTitle,
                currentShowProgressBar,
                progressControl == null ? null : this::togglePauseCurrentOperation,
                this::sendToBackground,
                cancelable ? this::cancelCurrentOperation : null,
                currentState
        );
        progressDialogShown = true;
    }

    private void refreshProgressDialogControls() {
        // Before the dialog exists there are no controls to refresh; the flag is checked again on
        // the event thread.
        if (!progressDialogShown) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (!progressDialogShown) {
                return;
            }
            operationDialogs.updateControls(
                    progressControl == null ? null : this::togglePauseCurrentOperation,
                    this::sendToBackground,
                    cancelable ? this::cancelCurrentOperation : null,
                    currentState
            );
        });
    }

    private void showProgressDialogNow() {
        // invokeAndWait cannot be called from the event thread, so the dialog is shown directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            ensureProgressDialogVisible();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(this::ensureProgressDialogVisible);
        } catch (Exception ex) {
            // If waiting fails, for example on interruption, the dialog is still shown
            // asynchronously.
            SwingUtilities.invokeLater(this::ensureProgressDialogVisible);
        }
    }

    private void togglePauseCurrentOperation() {
        if (progressControl == null) {
            return;
        }
        // Flips the pause flag: running becomes PAUSED and paused becomes RUNNING, then the dialog
        // is refreshed.
        boolean paused = !progressControl.isPaused();
        progressControl.setPaused(paused);
        currentState = paused ? OperationExecutionState.PAUSED : OperationExecutionState.RUNNING;
        SwingUtilities.invokeLater(() -> operationDialogs.update(currentProgress, currentState));
    }

    private OperationExecutionState currentExecutionState() {
        return progressControl != null && progressControl.isPaused()
                ? OperationExecutionState.PAUSED
                : OperationExecutionState.RUNNING;
    }

    private boolean isCancellation(Throwable cause) {
        // Checked in order: a cancel issued here, the control's cancel flag, then exception types;
        // an InterruptedIOException counts only when caused by a CancellationException.
        if (currentState == OperationExecutionState.CANCELLED) {
            return true;
        }
        if (progressControl != null && progressControl.isCancellationRequested()) {
            return true;
        }
        if (cause instanceof CancellationException || cause instanceof InterruptedException) {
            return true;
        }
        return cause instanceof InterruptedIOException interruptedIOException
                && interruptedIOException.getCause() instanceof CancellationException;
    }

    @FunctionalInterface
    public interface OperationTask<T> {
        T run() throws Exception;
    }

    @FunctionalInterface
    public interface ErrorHandler {
        void showError(String title, Exception error);
    }

    /**
     * Each callback defaults to a no-op so implementers override only what they need; onCancelled
     * receives whether the run was backgrounded when it ended.
     */
    public interface ExecutionListener<T> {
        default void onSentToBackground(String dialogTitle, OperationExecutionState state) {
        }

        default void onRestoredFromBackground(OperationExecutionState state) {
        }

        default void onCompletedInBackground(String dialogTitle, T result) {
        }

        default void onFailedInBackground(String dialogTitle, Exception error) {
        }

        default void onCompletedInForeground(T result) {
        }

        default void onFailedInForeground(Exception error) {
        }

        default void onCancelled(boolean wasBackgrounded) {
        }
    }
}
