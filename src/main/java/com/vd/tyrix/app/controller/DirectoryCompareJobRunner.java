/*
 * Runs one directory comparison as an activity job. start registers the job in the foreground,
 * shows a modeless progress dialog and runs the compare on a SwingWorker thread. The compare
 * reports progress through updateProgress and polls a stop check built from the shared cancel flag
 * and the worker's cancelled state. The user can send the job to the background, which closes the
 * dialog, and restore it, which reopens the dialog with the latest progress. When the worker ends,
 * done closes any dialog. It then shows the result, publishes a background outcome, or removes the
 * job, depending on cancellation, failure and visibility.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.activity.ActivityJobVisibility;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareProgress;
import com.vd.tyrix.operations.DirectoryCompareResult;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class DirectoryCompareJobRunner {
    /**
     * Width limit handed to DialogUi's capped-width labels for the roots line and the current-path
     * line.
     */
    private static final int PROGRESS_PATH_LABEL_WIDTH = 500;

    private final JFrame parent;
    private final PanelLocation leftRoot;
    private final PanelLocation rightRoot;
    private final boolean includeHiddenFiles;
    private final DirectoryCompareService compareService;
    private final AppDialogService dialogService;
    private final Predicate<DirectorySyncPlan> syncPlanHandler;
    private final Runnable recompareHandler;
    /**
     * Set by cancel and checked both by the compare's stop check and in done. A cancel that
     * arrives after the worker has finished computing still drops the result.
     */
    private final AtomicBoolean cancellationRequested = new AtomicBoolean();

    /**
     * Volatile because updateProgress reads these from the worker thread while other methods
     * replace them.
     */
    private volatile ActivityJobContext jobContext;
    private volatile SwingWorker<DirectoryCompareResult, Void> worker;
    private volatile DirectoryCompareProgressDialog dialog;
    private volatile DirectoryCompareProgress latestProgress;
    /**
     * Coalesces dialog refreshes so that at most one invokeLater task is pending at a time.
     */
    private final AtomicBoolean progressUpdateScheduled = new AtomicBoolean();

    DirectoryCompareJobRunner(JFrame parent,
                              PanelLocation leftRoot,
                              PanelLocation rightRoot,
                              boolean includeHiddenFiles,
                              DirectoryCompareService compareService,
                              AppDialogService dialogService,
                              Predicate<DirectorySyncPlan> syncPlanHandler,
                              Runnable recompareHandler) {
        this.parent = parent;
        this.leftRoot = leftRoot;
        this.rightRoot = rightRoot;
        this.includeHiddenFiles = includeHiddenFiles;
        this.compareService = compareService == null ? new DirectoryCompareService() : compareService;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.syncPlanHandler = syncPlanHandler;
        this.recompareHandler = recompareHandler;
    }

    void start(ActivityJobContext context) {
        this.jobContext = context;
        // Cleared at every start so an earlier cancel does not end this run.
        cancellationRequested.set(false);
        context.showRunningInForeground(null, this::cancel, this::sendToBackground);
        SwingWorker<DirectoryCompareResult, Void> compareWorker = new SwingWorker<>() {
            @Override
            protected DirectoryCompareResult doInBackground() throws Exception {
                // Runs off the Swing thread. The stop check turns true once cancel was called or
                // the worker itself was cancelled.
                return compareService.compare(
                        leftRoot,
                        rightRoot,
                        includeHiddenFiles,
                        DirectoryCompareJobRunner.this::updateProgress,
                        () -> cancellationRequested.get() || isCancelled());
            }

            @Override
            protected void done() {
                // done runs on the event dispatch thread. The progress dialog is closed before any
                // result or error dialog appears.
                DirectoryCompareProgressDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.close();
                    dialog = null;
                }
                try {
                    // A cancelled run removes the job without showing a result or message.
                    if (isCancelled() || cancellationRequested.get()) {
                        removeJob();
                        return;
                    }
                    DirectoryCompareResult result = get();
                    // Visibility is read at completion, so a job backgrounded midway publishes an
                    // outcome whose action opens the result later. That job is left as completed
                    // rather than removed, whereas a foreground result is shown now and the job is
                    // removed.
                    if (isBackgrounded()) {
                        publishBackgroundCompletion(result);
                    } else {
                        dialogService.showDirectoryCompareResult(parent, result, syncPlanHandler, recompareHandler);
                        removeJob();
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    removeJob();
                } catch (ExecutionException ex) {
                    // Unwraps the compare's own exception. An InterruptedIOException, such as an
                    // interrupted read after cancel(true), is treated like a cancellation and
                    // removed silently.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    if (cause instanceof InterruptedIOException) {
                        removeJob();
                    } else if (isBackgrounded()) {
                        publishBackgroundFailure(cause);
                    } else {
                        showFailure(cause);
                        removeJob();
                    }
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    showFailure(cause);
                    removeJob();
                }
            }
        };
        this.worker = compareWorker;
        // Shown before execute so the first progress callback already has a dialog to refresh.
        // Both buttons lead to the same cancel and background paths that the job context offers.
        this.dialog = DirectoryCompareProgressDialog.show(
                parent,
                leftRoot.displayPath(),
                rightRoot.displayPath(),
                ignored -> cancel(),
                ignored -> sendToBackground());
        compareWorker.execute();
    }

    /**
     * Called from the compare for each step. The job's progress text is updated on every call, but
     * the dialog is refreshed through coalescing. For example, 50 callbacks before the Swing
     * thread gets a turn queue one task, and that task shows the 50th.
     */
    private void updateProgress(DirectoryCompareProgress progress) {
        latestProgress = progress;
        ActivityJobContext context = jobContext;
        if (context != null) {
            context.setProgressText(directoryCompareProgressText(progress));
        }
        if (dialog != null && progress != null && progressUpdateScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                // The flag is cleared before latestProgress is read, so progress arriving during
                // this refresh queues another refresh instead of being lost.
                progressUpdateScheduled.set(false);
                DirectoryCompareProgressDialog currentDialog = dialog;
                DirectoryCompareProgress currentProgress = latestProgress;
                if (currentDialog != null && currentProgress != null) {
                    currentDialog.updateProgress(currentProgress);
                }
            });
        }
    }

    private boolean isBackgrounded() {
        ActivityJobContext context = jobContext;
        return context != null && context.visibility() == ActivityJobVisibility.BACKGROUND;
    }

    /**
     * False before the worker is assigned and once it is done.
     */
    private boolean isRunning() {
        SwingWorker<DirectoryCompareResult, Void> currentWorker = worker;
        return currentWorker != null && !currentWorker.isDone();
    }

    private void restoreFromBackground() {
        ActivityJobContext context = jobContext;
        // Acts only for a backgrounded job whose worker is still running, so restoring a finished
        // or foreground job does nothing.
        if (context == null || context.visibility() != ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        context.showRunningInForeground(null, this::cancel, this::sendToBackground);
        // The reopened dialog is seeded with the latest progress. Otherwise it would show empty
        // labels until the next callback.
        dialog = DirectoryCompareProgressDialog.show(parent, leftRoot.displayPath(), rightRoot.displayPath(), ignored -> cancel(), ignored -> sendToBackground());
        if (latestProgress != null) {
            dialog.updateProgress(latestProgress);
        }
    }

    private void sendToBackground() {
        ActivityJobContext context = jobContext;
        // Ignored when the job is already in the background, finished or not started, so repeated
        // requests do not re-register it.
        if (context == null || context.visibility() == ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        DirectoryCompareProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        context.showRunningInBackground(I18n.tr("status.background_compare_running"), this::restoreFromBackground, this::cancel);
    }

    private void cancel() {
        // The flag is set first so the stop check sees it even when the worker is done and
        // cancel(true) is skipped. cancel(true) also interrupts the worker thread.
        cancellationRequested.set(true);
        SwingWorker<DirectoryCompareResult, Void> currentWorker = worker;
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    private void publishBackgroundCompletion(DirectoryCompareResult result) {
        ActivityJobContext context = jobContext;
        if (context == null) {
            return;
        }
        context.showCompleted(new ActivityJobOutcome(
                I18n.tr("status.background_compare_complete", result == null ? 0 : result.summary().differences()),
                () -> dialogService.showDirectoryCompareResult(parent, result, syncPlanHandler, recompareHandler)));
    }

    private void publishBackgroundFailure(Throwable failure) {
        ActivityJobContext context = jobContext;
        if (context == null) {
            return;
        }
        context.showFailed(new ActivityJobOutcome(
                I18n.tr("status.background_compare_failed"),
                () -> showFailure(failure)));
    }

    private void showFailure(Throwable failure) {
        dialogService.showMessage(
                parent,
                failure == null ? "" : failure.getMessage(),
                I18n.tr("dialog.directory_compare_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    private static String directoryCompareProgressText(DirectoryCompareProgress progress) {
        if (progress == null) {
            return null;
        }
        // A negative scanned count is shown as 0.
        return I18n.tr("activity.progress.scanned_items", Math.max(0, progress.scannedItems()));
    }

    /**
     * jobContext is cleared before remove is called, so later progress updates and visibility
     * checks find no context and do nothing.
     */
    private void removeJob() {
        DirectoryCompareProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        ActivityJobContext context = jobContext;
        jobContext = null;
        if (context != null) {
            context.remove();
        }
    }

    /**
     * Holds the progress window and its two updatable labels. With no parent frame, all three are
     * null and updateProgress and close do nothing.
     */
    private static final class DirectoryCompareProgressDialog {
        private final JDialog dialog;
        private final JLabel currentPathLabel;
        private final JLabel scannedItemsLabel;

        private DirectoryCompareProgressDialog(JDialog dialog, JLabel currentPathLabel, JLabel scannedItemsLabel) {
            this.dialog = dialog;
            this.currentPathLabel = currentPathLabel;
            this.scannedItemsLabel = scannedItemsLabel;
        }

        static DirectoryCompareProgressDialog show(JFrame parent,
                                                   String leftRoot,
                                                   String rightRoot,
                                                   Consumer<Boolean> cancelHandler,
                                                   Consumer<Boolean> backgroundHandler) {
            if (parent == null) {
                return new DirectoryCompareProgressDialog(null, null, null);
            }
            // Modeless, so the main window stays usable during the scan. DO_NOTHING_ON_CLOSE means
            // a window-close request does not hide or dispose the dialog by itself.
            JDialog dialog = new JDialog(parent, I18n.tr("dialog.directory_compare_title"), false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JLabel rootLabel = DialogUi.cappedWidthLabel(
                    I18n.tr("dialog.directory_compare_roots", leftRoot, rightRoot),
                    PROGRESS_PATH_LABEL_WIDTH);
            JLabel currentPathLabel = DialogUi.cappedWidthLabel(
                    I18n.tr("dialog.directory_compare_current_path", ""),
                    PROGRESS_PATH_LABEL_WIDTH);
            JLabel scannedItemsLabel = new JLabel(I18n.tr("dialog.directory_compare_scanned_items", 0));
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            JButton backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
            JButton cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            // The Boolean passed to the handlers is always true, and the runner's lambdas ignore
            // it.
            backgroundButton.addActionListener(e -> backgroundHandler.accept(true));
            cancelButton.addActionListener(e -> cancelHandler.accept(true));

            JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
            header.add(rootLabel);
            header.add(currentPathLabel);
            header.add(scannedItemsLabel);
            JPanel panel = DialogUi.contentPanel(header,
                    DialogUi.progressBarPanel(progressBar),
                    DialogUi.buttonRow(backgroundButton, cancelButton));
            panel.setPreferredSize(new Dimension(560, 168));
            dialog.setContentPane(panel);
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);
            DialogUi.applyDialogChrome(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(dialog);
            dialog.setVisible(true);
            return new DirectoryCompareProgressDialog(dialog, currentPathLabel, scannedItemsLabel);
        }

        void updateProgress(DirectoryCompareProgress progress) {
            if (dialog == null || currentPathLabel == null || scannedItemsLabel == null || progress == null) {
                return;
            }
            // The labels show the progress object passed in, not any newer one.
            Runnable updateLabels = () -> {
                DialogUi.setCappedWidthLabelText(
                        currentPathLabel,
                        I18n.tr("dialog.directory_compare_current_path", progress.displayPath()),
                        PROGRESS_PATH_LABEL_WIDTH);
                scannedItemsLabel.setText(I18n.tr("dialog.directory_compare_scanned_items", progress.scannedItems()));
            };
            // Runs in place on the event dispatch thread and is queued otherwise, so callers on
            // either thread can use it.
            if (SwingUtilities.isEventDispatchThread()) {
                updateLabels.run();
            } else {
                SwingUtilities.invokeLater(updateLabels);
            }
        }

        void close() {
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
}
