/*
 * Starts a comparison between the current locations of the left and right file panels as a
 * background activity job. The job body is a DirectoryCompareJobRunner that the activity manager
 * starts with a job context. From its result dialog the runner can hand back a sync plan, which is
 * forwarded to the file operation controller. It can also request a recompare, which reruns the
 * same pair of locations. Missing collaborators are filled with fresh defaults or empty suppliers
 * at construction.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class DirectoryCompareController {
    private final JFrame parent;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final DirectoryCompareService compareService;
    private final ActivityJobManager activityJobManager;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final Supplier<FileOperationController> fileOperationControllerSupplier;

    public DirectoryCompareController(JFrame parent,
                                      Supplier<FilePanel> leftPanelSupplier,
                                      Supplier<FilePanel> rightPanelSupplier,
                                      DirectoryCompareService compareService,
                                      ActivityJobManager activityJobManager,
                                      AppDialogService dialogService,
                                      Consumer<String> statusSink,
                                      Supplier<FileOperationController> fileOperationControllerSupplier) {
        this.parent = parent;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        // Null services are replaced with new instances, so the controller always has a compare
        // service, job manager and dialog service to call.
        this.compareService = compareService == null ? new DirectoryCompareService() : compareService;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? ignored -> {} : statusSink;
        this.fileOperationControllerSupplier = fileOperationControllerSupplier == null ? () -> null : fileOperationControllerSupplier;
    }

    public void runCompare() {
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();
        PanelLocation left = leftPanel == null ? null : leftPanel.getCurrentLocation();
        PanelLocation right = rightPanel == null ? null : rightPanel.getCurrentLocation();
        // The public entry always includes hidden files. The private overload carries the flag so
        // recompares repeat the same choice.
        runCompare(left, right, true);
    }

    private void runCompare(PanelLocation left, PanelLocation right, boolean includeHiddenFiles) {
        // If either panel is missing or has no current location, the method ends here. It shows a
        // warning dialog and sends the same text to the status sink, and no job is submitted.
        if (left == null || right == null) {
            String message = I18n.tr("error.directory_compare_requires_two_panels");
            dialogService.showMessage(parent, message, I18n.tr("dialog.directory_compare_title"), JOptionPane.WARNING_MESSAGE);
            statusSink.accept(message);
            return;
        }
        // Captures the two locations rather than the panels, so a recompare compares the same
        // directories even if the panels have navigated elsewhere since.
        Runnable recompareHandler = () -> runCompare(left, right, includeHiddenFiles);
        DirectoryCompareJobRunner runner = new DirectoryCompareJobRunner(
                parent,
                left,
                right,
                includeHiddenFiles,
                compareService,
                dialogService,
                plan -> runDirectorySync(plan, recompareHandler),
                recompareHandler);
        // runner::start is the job body, so the compare and its progress dialog begin when the
        // activity manager invokes it with a context.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.OPERATION,
                I18n.tr("status.background_compare_running"),
                runner::start));
    }

    private boolean runDirectorySync(DirectorySyncPlan plan, Runnable recompareHandler) {
        FileOperationController controller = fileOperationControllerSupplier.get();
        // With no file operation controller available, the sync is reported as not run by
        // returning false.
        return controller != null && controller.runDirectorySync(plan, recompareHandler);
    }
}
