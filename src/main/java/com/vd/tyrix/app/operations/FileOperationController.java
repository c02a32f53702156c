/*
 * Copy, move, delete, timestamp change and directory sync each become a task handed to one
 * ActivityProgressExecutor, together with a completion callback that logs the result and shows a
 * report when it has issues. Progress updates are posted to the event thread and copied to the
 * status bar and, while the run is sent to the background, to the activity job held in
 * backgroundJob. The execution listener sets and clears that shared field as the run moves between
 * foreground, background, completion, failure and cancellation. Name conflicts are resolved by a
 * callback that blocks the worker thread on a dialog shown on the event thread.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.ConflictStrategy;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.operations.EntryConflictResolution;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.operations.TimestampModificationService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.GridLayout;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Runs copy, move, delete and timestamp changes on the panels' entries in the background with a
 * progress dialog, asks on name conflicts, shows a report when something went wrong, writes the
 * operation log and refreshes the panels.
 */
public final class FileOperationController {
    /**
     * The same pattern prefills the timestamp field and parses it back, so the text shown is
     * exactly what parsing accepts; a time typed without seconds fails to parse.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JFrame frame;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final ActivityProgressExecutor<OperationResult> executor;
    private final VirtualFileOperations operations;
    private final OperationValidationService validationService;
    private final OperationLogMapper logMapper;
    private final String reportFolder;
    /**
     * Job context of the operation now listed in the background, or null when none is. It is set
     * only when the job manager runs the submitted definition's callback and cleared by
     * endBackgroundJob or on failure.
     */
    private ActivityJobContext backgroundJob;

    /**
     * An operation sent to the background is listed by the activity job manager until it is
     * brought back, cancelled or done; a failure stays listed with its error.
     */
    public FileOperationController(JFrame frame, JToolBar toolBar, AppDialogService dialogService,
                                   TransferBandwidthLimiter bandwidthLimiter, Path dataFolder,
                                   Runnable refreshPanels, Consumer<String> statusSink,
                                   ActivityJobManager activityJobManager) {
        this.frame = frame;
        this.dialogService = dialogService;
        this.statusSink = statusSink;
        // A run's error is shown as an error dialog whose title is the one the executor passes in.
        executor = new ActivityProgressExecutor<>(frame, toolBar, refreshPanels,
                (title, error) -> dialogService.showMessage(frame, error.getMessage(), title, JOptionPane.ERROR_MESSAGE));
        // The two are wired both ways: the operations send progress to the executor, and the
        // executor is handed the same operations object right after.
        operations = new VirtualFileOperations(executor::updateProgress, bandwidthLimiter);
        executor.attachProgressOperations(operations);
        // Progress can arrive from the worker thread, so it is posted to the event thread before
        // the status sink and the job context are touched.
        executor.setProgressObserver(progress -> SwingUtilities.invokeLater(() -> {
            // An update that arrives after the run ended would hide its finished text.
            if (!executor.isRunning()) {
                return;
            }
            String text = OperationProgressFormatter.activityProgressText(progress);
            statusSink.accept(text);
            // When nothing is backgrounded the text only reaches the status bar.
            if (backgroundJob != null) {
                backgroundJob.setProgressText(text);
            }
        }));
        executor.setExecutionListener(new ActivityProgressExecutor.ExecutionListener<>() {
            @Override
            public void onSentToBackground(String dialogTitle, OperationExecutionState state) {
                // The job's restore and cancel actions call back into the executor.
                activityJobManager.submit(new ActivityJobDefinition(ActivityJobKind.OPERATION, dialogTitle, context -> {
                    backgroundJob = context;
                    context.showRunningInBackground(dialogTitle, executor::restoreFromBackground, executor::cancel);
                }));
            }

            @Override
            public void onRestoredFromBackground(OperationExecutionState state) {
                endBackgroundJob();
            }

            @Override
            public void onCompletedInForeground(OperationResult result) {
                statusSink.accept(finishedText(result));
            }

            @Override
            public void onCompletedInBackground(String dialogTitle, OperationResult result) {
                statusSink.accept(finishedText(result));
                endBackgroundJob();
            }

            @Override
            public void onFailedInBackground(String dialogTitle, Exception error) {
                // A failure keeps the listing, switched to a failed state with a summary and an
                // action that reopens the full error; the reference is then dropped so a later
                // endBackgroundJob cannot remove that listing.
                if (backgroundJob != null) {
                    backgroundJob.showFailed(new ActivityJobOutcome(dialogTitle + ": " + error.getMessage(),
                            () -> dialogService.showMessage(frame, error.getMessage(), dialogTitle, JOptionPane.ERROR_MESSAGE)));
                    backgroundJob = null;
                }
            }

            @Override
            public void onCancelled(boolean wasBackgrounded) {
                endBackgroundJob();
            }
        });
        validationService = new OperationValidationService(operations);
        // Report texts go to a reports folder beside the log inside the data folder.
        logMapper = new OperationLogMapper(new OperationLogService(dataFolder));
        reportFolder = dataFolder.resolve("reports").toString();
    }

    public void copy(List<FileItem> sources, PanelLocation sourceLocation, PanelLocation target) {
        transfer(OperationType.COPY, sources, sourceLocation, target);
    }

    public void move(List<FileItem> sources, PanelLocation sourceLocation, PanelLocation target) {
        transfer(OperationType.MOVE, sources, sourceLocation, target);
    }

    /**
     * Moves to the trash where the location and platform allow it, else offers to delete
     * permanently; permanent asks first in any case.
     */
    public void delete(List<FileItem> sources, PanelLocation sourceLocation, boolean permanent) {
        // An empty or null selection only posts the no-selection message.
        if (!hasSources(sources)) {
            return;
        }
        // An explicit permanent delete skips the trash check; otherwise the validation service
        // decides whether this location and these entries can go to the trash.
        boolean toTrash = !permanent && validationService.shouldDeleteToTrash(sourceLocation, sources);
        // Three prompts: to trash, permanent by request, and the case where trash was wanted but
        // is not available, so the delete will be permanent anyway.
        String question = toTrash ? "dialog.delete_to_trash_confirm"
                : permanent ? "dialog.delete_permanently_confirm" : "dialog.delete_no_trash_confirm";
        if (!dialogService.confirm(frame, I18n.tr(question, describe(sources)), I18n.tr("operation.delete.title"))) {
            return;
        }
        // Delete has no target, so null is passed and logged as the target.
        run(OperationType.DELETE, sources, sourceLocation, null, () -> operations.delete(sources, toTrash));
    }

    /**
     * Asks for the new modified time and whether folder contents change too.
     */
    public void changeTimestamp(List<FileItem> sources, PanelLocation sourceLocation) {
        if (!hasSources(sources)) {
            return;
        }
        // The field starts at the first entry's modified time in the system zone, or at the
        // current time when that entry has none.
        LocalDateTime initial = sources.get(0).modifiedAt() == null ? LocalDateTime.now()
                : LocalDateTime.ofInstant(sources.get(0).modifiedAt(), ZoneId.systemDefault());
        JTextField timeField = new JTextField(TIMESTAMP_FORMAT.format(initial), 20);
        JCheckBox recursive = new JCheckBox(I18n.tr("dialog.timestamp_include_contents"));
        // One column with any number of rows and a 4-pixel vertical gap.
        JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
        form.add(new JLabel(I18n.tr("dialog.timestamp_prompt", describe(sources))));
        form.add(timeField);
        form.add(recursive);
        String title = I18n.tr("operation.timestamp.title");
        // Anything but OK, including closing the dialog, ends here with nothing changed.
        if (JOptionPane.showConfirmDialog(frame, form, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        TimestampModificationRequest request;
        try {
            // The trimmed text is read in the system zone, the same zone used to prefill it, so
            // unchanged text keeps the shown time, cut to whole seconds.
            request = new TimestampModificationRequest(LocalDateTime.parse(timeField.getText().trim(), TIMESTAMP_FORMAT)
                    .atZone(ZoneId.systemDefault()).toInstant(), recursive.isSelected());
        } catch (DateTimeParseException ex) {
            // The message shows the text as typed, before trimming.
            dialogService.showMessage(frame, I18n.tr("error.timestamp_invalid", timeField.getText()), title,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        run(OperationType.TIMESTAMP, sources, sourceLocation, null,
                () -> new TimestampModificationService().modify(sources, request));
    }

    /**
     * Runs the plan in the background like a copy, then calls afterSync (the recompare) once it
     * has finished; a cancelled or failed sync does not call it. False, with nothing run, when the
     * plan changes nothing.
     */
    public boolean runDirectorySync(DirectorySyncPlan plan, Runnable afterSync) {
        // A null plan or one with zero changes returns false before anything is started.
        if (plan == null || plan.summary().changes() == 0) {
            return false;
        }
        OperationPresentation presentation = OperationPresentation.forType(OperationType.SYNC);
        // The sync is logged with the plan's roots as source and target and an empty entry list.
        executor.run(() -> operations.synchronize(plan, this::askOnConflict), presentation.dialogTitle(),
                presentation.inProgressMessage(), presentation.errorTitle(), true, result -> {
                    finish(presentation, result, plan.sourceRoot(), plan.targetRoot(), List.of());
                    // afterSync runs only inside the completion callback, after finish has logged
                    // the result and shown any report.
                    afterSync.run();
                });
        return true;
    }

    private void transfer(OperationType type, List<FileItem> sources, PanelLocation sourceLocation, PanelLocation target) {
        if (!hasSources(sources)) {
            return;
        }
        // A failed check shows its own title, text and message type and runs nothing.
        OperationValidationService.ValidationFailure failure = validationService.validateSingleTransfer(type, sources, target);
        if (failure != null) {
            dialogService.showMessage(frame, failure.message(), failure.title(), failure.messageType());
            return;
        }
        EntryConflictResolver resolver = this::askOnConflict;
        // The copy-or-move choice sits inside the task, so it runs where the executor runs the
        // task, with the same conflict resolver for both.
        run(type, sources, sourceLocation, target, () -> type == OperationType.MOVE
                ? operations.move(sources, target, resolver)
                : operations.copy(sources, target, resolver));
    }

    private void run(OperationType type, List<FileItem> sources, PanelLocation sourceLocation, PanelLocation target,
                     ActivityProgressExecutor.OperationTask<OperationResult> task) {
        OperationPresentation presentation = OperationPresentation.forType(type);
        executor.run(task, presentation.dialogTitle(), presentation.inProgressMessage(), presentation.errorTitle(),
                true, result -> finish(presentation, result, sourceLocation, target, sources));
    }

    private void finish(OperationPresentation presentation, OperationResult result, PanelLocation sourceLocation,
                        PanelLocation target, List<FileItem> sources) {
        // Without a source location the provider id is logged as null.
        logMapper.logResult(presentation, result, sourceLocation == null ? null : sourceLocation.providerId(),
                sourceLocation, target, sources, reportFolder);
        // A report is shown only when the result has issues; it uses the error icon for a full
        // failure and the warning icon otherwise.
        if (result.hasIssues()) {
            dialogService.showText(frame, OperationResultReportFormatter.format(result,
                            sourceLocation == null ? null : sourceLocation.displayPath(),
                            target == null ? null : target.displayPath()),
                    presentation.reportTitle(result), result.isFullFailure() ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The resolver that asks the user on a name conflict, for work that runs outside this
     * controller on a worker thread.
     */
    public EntryConflictResolver conflictPrompt() {
        // Gives other code the same prompt this controller uses for its own transfers.
        return this::askOnConflict;
    }

    /**
     * Runs on the worker thread and asks on the event thread: Overwrite, Skip, Rename (to a name
     * the user may edit, the free one suggested) or Cancel.
     */
    private EntryConflictResolution askOnConflict(OperationType type, String sourceLabel, String targetLabel,
                                                  String suggestedTargetName) {
        // The dialog's answer crosses back from the event thread through this reference;
        // invokeAndWait keeps the worker waiting until the dialog closes.
        AtomicReference<EntryConflictResolution> answer = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> answer.set(conflictDialog(targetLabel, suggestedTargetName)));
        } catch (Exception ex) {
            // If the event-thread call throws, null is returned instead of a resolution.
            return null;
        }
        return answer.get();
    }

    private EntryConflictResolution conflictDialog(String targetLabel, String suggestedTargetName) {
        String[] options = {
                I18n.tr("dialog.conflict_overwrite"),
                I18n.tr("dialog.conflict_skip"),
                I18n.tr("dialog.conflict_rename"),
                I18n.tr("dialog.conflict_cancel")
        };
        // Skip is the default button, and closing the dialog returns an index outside 0 to 3,
        // which the default case turns into Cancel.
        int choice = JOptionPane.showOptionDialog(frame, I18n.tr("dialog.conflict_message", targetLabel),
                I18n.tr("dialog.conflict_title"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        // Indices follow the order of the options array; the last field is false on every branch.
        return switch (choice) {
            case 0 -> new EntryConflictResolution(ConflictStrategy.OVERWRITE, null, false);
            case 1 -> new EntryConflictResolution(ConflictStrategy.SKIP, null, false);
            case 2 -> {
                // The input starts with the suggested free name; cancelling or entering a blank
                // name cancels the whole operation rather than skipping this entry.
                Object name = JOptionPane.showInputDialog(frame, I18n.tr("dialog.conflict_rename_prompt"),
                        I18n.tr("dialog.conflict_title"), JOptionPane.QUESTION_MESSAGE, null, null, suggestedTargetName);
                yield name == null || name.toString().isBlank()
                        ? new EntryConflictResolution(ConflictStrategy.CANCEL, null, false)
                        : new EntryConflictResolution(ConflictStrategy.RENAME, name.toString().trim(), false);
            }
            default -> new EntryConflictResolution(ConflictStrategy.CANCEL, null, false);
        };
    }

    private void endBackgroundJob() {
        // Clearing the field makes repeated calls, such as cancel after restore, do nothing.
        if (backgroundJob != null) {
            backgroundJob.remove();
            backgroundJob = null;
        }
    }

    private static String finishedText(OperationResult result) {
        // The summary names the operation by its dialog title and gives processed, skipped and
        // failed counts.
        return I18n.tr("status.operation_finished", OperationPresentation.forType(result.type()).dialogTitle(),
                result.processedCount(), result.skippedCount(), result.failedCount());
    }

    private boolean hasSources(List<FileItem> sources) {
        if (sources == null || sources.isEmpty()) {
            statusSink.accept(I18n.tr("error.no_selection"));
            return false;
        }
        return true;
    }

    private static String describe(List<FileItem> sources) {
        // One entry is shown as its quoted file name, several as a localized count.
        return sources.size() == 1 ? "\"" + sources.get(0).fileName() + "\"" : I18n.tr("dialog.items_count", sources.size());
    }
}
