/*
 * Drives one modeless Swing progress window for a running operation. showProgressDialog builds a
 * new ProgressDialog and keeps it in a field. Callers then push progress numbers and execution
 * state through update, swap the button callbacks through updateControls, and hide, re-show or
 * close the window. Each of these calls does nothing while no dialog is held. The nested
 * ProgressDialog owns the widgets and the current callbacks. It also keeps a cancellation flag:
 * once the flag is set, the cancel button stays disabled and shows the cancelling label.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** Operation progress dialogs. */
public final class OperationProgressDialogs implements OperationProgressDialogsView {
    /**
     * Shared cap for the message label, used both when the label is created and on every text
     * update, so long file names cannot widen the dialog past this value.
     */
    private static final int PROGRESS_MESSAGE_LABEL_WIDTH = 520;

    /**
     * Null until showProgressDialog runs and again after hideProgressDialog. The other public
     * methods check it, so calls made before showing or after hiding are ignored.
     */
    private ProgressDialog progressDialog;

    @Override
    public void showProgressDialog(
            JFrame owner,
            String title,
            boolean includeProgressBar,
            Runnable pauseAction,
            Runnable backgroundAction,
            Runnable cancelAction,
            OperationExecutionState initialState) {
        // The caller's initial state is applied before the window becomes visible. For example, an
        // operation that starts PAUSED shows the resume label and the paused bar text from the
        // first frame.
        progressDialog =
                new ProgressDialog(
                        owner,
                        title,
                        includeProgressBar,
                        pauseAction,
                        backgroundAction,
                        cancelAction);
        progressDialog.setState(initialState);
        progressDialog.showDialog();
    }

    @Override
    public void update(OperationProgress progress, OperationExecutionState state) {
        if (progressDialog != null) {
            // A null progress changes only the state, for example PAUSED back to RUNNING, with no
            // new numbers.
            if (progress != null) {
                progressDialog.update(progress);
            }
            // State must follow the numbers. updateProgressBar re-enables the bar and clears its
            // string, and setState then puts the paused look back when needed.
            progressDialog.setState(state);
        }
    }

    @Override
    public void updateControls(
            Runnable pauseAction,
            Runnable backgroundAction,
            Runnable cancelAction,
            OperationExecutionState state) {
        if (progressDialog != null) {
            progressDialog.updateControls(pauseAction, backgroundAction, cancelAction, state);
        }
    }

    /**
     * Disposes the window and drops the reference, so later updates and background calls are
     * no-ops until a new dialog is shown.
     */
    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }
    }

    /**
     * Only hides the window and keeps the same instance with its last values, so
     * restoreFromBackground can show it again unchanged.
     */
    @Override
    public void sendToBackground() {
        if (progressDialog != null) {
            progressDialog.hideDialog();
        }
    }

    @Override
    public void restoreFromBackground(OperationExecutionState state) {
        if (progressDialog != null) {
            // Applies the state first, so a pause or cancel that happened while the window was
            // hidden shows as soon as it reappears.
            progressDialog.setState(state);
            progressDialog.showDialog();
        }
    }

    /**
     * Holds the Swing widgets for one operation and the callbacks currently bound to its three
     * buttons.
     */
    private static final class ProgressDialog {
        private final JDialog dialog;
        private final boolean includeProgressBar;
        private final JLabel messageLabel;
        private final JLabel itemProgressLabel;
        private final JLabel byteProgressLabel;
        private final JProgressBar progressBar;
        private final JButton pauseButton;
        private final JButton backgroundButton;
        private final JButton cancelButton;
        /**
         * The button listeners read these fields at click time, so updateControls can swap the
         * actions without adding new listeners.
         */
        private Runnable pauseAction;
        private Runnable backgroundAction;
        private Runnable cancelAction;
        /**
         * Set by a cancel click or a CANCELLED state and never cleared, which keeps the cancel
         * button disabled for the rest of this dialog's life.
         */
        private boolean cancellationRequested;

        private ProgressDialog(
                JFrame owner,
                String title,
                boolean includeProgressBar,
                Runnable pauseAction,
                Runnable backgroundAction,
                Runnable cancelAction) {
            this.includeProgressBar = includeProgressBar;
            // The false flag makes the dialog modeless, so the owner frame stays usable while the
            // operation runs.
            dialog = new JDialog(owner, title, false);
            // The window's close control does nothing; the dialog is closed only through close().
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setAutoRequestFocus(true);

            // The current file or stage.
            messageLabel = DialogUi.cappedWidthLabel(" ", PROGRESS_MESSAGE_LABEL_WIDTH);
            itemProgressLabel = new JLabel(" ");
            // Starts with the zero-of-zero byte text from a null progress, but the label stays
            // hidden until an update reports totalBytes above zero.
            byteProgressLabel = new JLabel(OperationProgressFormatter.dialogByteProgressText(null));
            progressBar = new JProgressBar();
            // Without a determinate bar, the bar runs indeterminate and paints no text.
            progressBar.setStringPainted(includeProgressBar);
            progressBar.setIndeterminate(!includeProgressBar);

            pauseButton = new JButton(I18n.tr("dialog.operation_pause"));
            // Reads this.pauseAction rather than the constructor parameter, so the listener
            // follows later updateControls calls.
            pauseButton.addActionListener(event -> {
                if (this.pauseAction != null) {
                    this.pauseAction.run();
                }
            });
            backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
            backgroundButton.addActionListener(event -> {
                if (this.backgroundAction != null) {
                    this.backgroundAction.run();
                }
            });
            cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            cancelButton.addActionListener(event -> {
                // The flag is marked before the action runs, so the button is disabled and
                // relabelled at once and a second click cannot start another cancel.
                markCancellationRequested();
                if (this.cancelAction != null) {
                    this.cancelAction.run();
                }
            });

            JPanel messagePanel = new JPanel();
            messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
            messagePanel.add(messageLabel);

            JPanel progressPanel = new JPanel(new BorderLayout(8, 8));
            progressPanel.add(DialogUi.progressBarPanel(progressBar), BorderLayout.CENTER);

            JPanel statsPanel = new JPanel(new BorderLayout(8, 0));
            statsPanel.add(itemProgressLabel, BorderLayout.WEST);
            statsPanel.add(byteProgressLabel, BorderLayout.EAST);
            byteProgressLabel.setVisible(false);

            JPanel buttonPanel = DialogUi.buttonRow(pauseButton, backgroundButton, cancelButton);
            JPanel content = new JPanel(new BorderLayout(10, 10));
            content.add(messagePanel, BorderLayout.NORTH);
            content.add(progressPanel, BorderLayout.CENTER);
            content.add(statsPanel, BorderLayout.SOUTH);
            content = DialogUi.contentPanel(null, content, buttonPanel);
            content.setPreferredSize(new Dimension(560, 150));
            dialog.setContentPane(content);

            DialogUi.applyDialogChrome(dialog);
            // The supplier names the background button as the control that receives focus through
            // FocusSupport.
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);
            // Binds the callbacks as RUNNING. showProgressDialog then applies the caller's real
            // initial state.
            updateControls(pauseAction, backgroundAction, cancelAction, OperationExecutionState.RUNNING);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            DialogUi.fitToScreen(dialog);
        }

        private void updateControls(
                Runnable pauseAction,
                Runnable backgroundAction,
                Runnable cancelAction,
                OperationExecutionState state) {
            this.pauseAction = pauseAction;
            this.backgroundAction = backgroundAction;
            this.cancelAction = cancelAction;
            // Pause and cancel are hidden when their action is null.
            pauseButton.setVisible(pauseAction != null);
            // Keep the control visible, but disabled while there is no background handler.
            backgroundButton.setEnabled(backgroundAction != null);
            cancelButton.setVisible(cancelAction != null);
            // Once cancellation was requested, a new cancel action must not re-enable the button.
            if (!cancellationRequested) {
                cancelButton.setEnabled(cancelAction != null);
            }
            setState(state);
            // Button visibility may have changed, so the dialog is packed and fitted again to its
            // new preferred size.
            dialog.pack();
            DialogUi.fitToScreen(dialog);
        }

        /**
         * Called before setState, so the state can override the bar's appearance. The item label
         * shows only when totalItems is above zero, and the byte label only when totalBytes is
         * above zero.
         */
        private void update(OperationProgress progress) {
            DialogUi.setCappedWidthLabelText(
                    messageLabel,
                    safeMessage(progress.message()),
                    PROGRESS_MESSAGE_LABEL_WIDTH);
            updateProgressBar(progress);
            if (progress.totalItems() > 0) {
                itemProgressLabel.setText(
                        I18n.tr(
                                "dialog.operation_items_progress",
                                progress.processedItems(),
                                progress.totalItems()));
                itemProgressLabel.setVisible(true);
            } else {
                itemProgressLabel.setText(" ");
                itemProgressLabel.setVisible(false);
            }
            if (progress.totalBytes() > 0L) {
                byteProgressLabel.setText(OperationProgressFormatter.dialogByteProgressText(progress));
                byteProgressLabel.setVisible(true);
            } else {
                byteProgressLabel.setText(" ");
                byteProgressLabel.setVisible(false);
            }
            // Re-enables cancel on each update unless cancellation has been requested.
            cancelButton.setEnabled(!cancellationRequested);
        }

        private void updateProgressBar(OperationProgress progress) {
            // Resets any paused appearance. setState reapplies it afterwards if the operation is
            // still paused.
            progressBar.setEnabled(true);
            progressBar.setString(null);
            if (!includeProgressBar) {
                progressBar.setIndeterminate(true);
                progressBar.setStringPainted(false);
                return;
            }
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(0);
            progressBar.setMaximum(progressBarMaximum(progress));
            progressBar.setValue(progressBarValue(progress));
            progressBar.setStringPainted(true);
        }

        /**
         * A CANCELLED state also marks cancellation. With the pause button hidden, the method
         * returns early, so neither the resume label nor the paused bar text is ever applied.
         */
        private void setState(OperationExecutionState state) {
            if (state == OperationExecutionState.CANCELLED) {
                markCancellationRequested();
            }
            if (!pauseButton.isVisible()) {
                return;
            }
            pauseButton.setText(
                    I18n.tr(
                            state == OperationExecutionState.PAUSED
                                    ? "dialog.operation_resume"
                                    : "dialog.operation_pause"));
            if (state == OperationExecutionState.PAUSED) {
                progressBar.setEnabled(false);
                progressBar.setIndeterminate(false);
                // Paused forces a determinate, greyed bar whose text reads paused, even in
                // indeterminate mode.
                progressBar.setStringPainted(true);
                progressBar.setString(I18n.tr("dialog.operation_paused"));
            } else {
                progressBar.setEnabled(true);
                progressBar.setStringPainted(includeProgressBar);
                progressBar.setString(null);
            }
        }

        private void markCancellationRequested() {
            cancellationRequested = true;
            cancelButton.setText(I18n.tr("dialog.operation_cancelling"));
            cancelButton.setEnabled(false);
        }

        private void showDialog() {
            dialog.setVisible(true);
            dialog.toFront();
        }

        private void hideDialog() {
            dialog.setVisible(false);
        }

        private void close() {
            dialog.setVisible(false);
            dialog.dispose();
        }

        /**
         * Byte progress uses a fixed scale of 10000. Item progress uses the item count, raised to
         * at least 1 so the maximum is never zero.
         */
        private int progressBarMaximum(OperationProgress progress) {
            if (progress.totalBytes() > 0L) {
                // 10000 stays well inside the int range and gives steps of 0.01%.
                return 10_000;
            }
            return Math.max(progress.totalItems(), 1);
        }

        /**
         * Scales bytes onto 0..10000. For example, 3 of 8 bytes gives round(3 × 10000 / 8) = 3750.
         * processedBytes is first capped at totalBytes, and the result is clamped to the range.
         */
        private int progressBarValue(OperationProgress progress) {
            if (progress.totalBytes() > 0L) {
                long scaled =
                        Math.round(
                                Math.min(progress.processedBytes(), progress.totalBytes())
                                        * 10_000.0
                                        / progress.totalBytes());
                return (int) Math.max(0L, Math.min(scaled, 10_000L));
            }
            // For items, the value is processedItems capped at the same maximum. With totalItems 0
            // the maximum is 1, so the value is at most 1.
            return Math.min(progress.processedItems(), Math.max(progress.totalItems(), 1));
        }
    }

    /**
     * A single space rather than an empty string keeps the label's line height when there is no
     * message.
     */
    private static String safeMessage(String message) {
        return message == null || message.isBlank() ? " " : message;
    }
}
