package com.vd.tyrix.app.compare;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationProgressDialogs;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationExecutionControl;
import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Commands > Compare files: compares the two marked files of the active panel, or the file under
 * the cursor with the file of the same name in the other panel. Entries that are not local files
 * are exported to temporary files first. The compare runs in the background with a progress dialog
 * and a cancel button; then identical files are reported, text files open the line view and other
 * files the paged hex view.
 */
public final class FileCompareController {
    private final JFrame frame;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final TextCompareService compareService = new TextCompareService();
    private final TemporaryEntryExporter exporter = new TemporaryEntryExporter();

    public FileCompareController(JFrame frame, AppDialogService dialogService, Consumer<String> statusSink) {
        this.frame = frame;
        this.dialogService = dialogService;
        this.statusSink = statusSink;
    }

    /**
     * Two marked entries are compared with each other; a single marked entry, or with none marked
     * the entry under the cursor, is compared with its namesake in otherLocation. Any other marking
     * only shows a hint.
     */
    public void compare(List<FileItem> marked, FileItem cursorItem, PanelLocation otherLocation) {
        String title = I18n.tr("dialog.compare_files_title");
        boolean pairMarked = marked.size() == 2;
        FileItem left = pairMarked || marked.size() == 1 ? marked.get(0) : marked.isEmpty() ? cursorItem : null;
        if (left == null || left.entry() == null || (!pairMarked && otherLocation == null)) {
            dialogService.showMessage(frame, I18n.tr("error.compare_files_selection"), title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        FileItem right = pairMarked ? marked.get(1) : null;
        OperationExecutionControl control = new OperationExecutionControl();
        OperationProgressDialogs progressDialogs = new OperationProgressDialogs();
        SwingWorker<Outcome, Void> worker = new SwingWorker<>() {
            @Override
            protected Outcome doInBackground() throws IOException {
                return load(left, right, otherLocation, control, progress -> SwingUtilities.invokeLater(
                        () -> progressDialogs.update(progress, OperationExecutionState.RUNNING)));
            }

            @Override
            protected void done() {
                progressDialogs.hideProgressDialog();
                try {
                    show(get());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    if (cause instanceof InterruptedIOException) {
                        statusSink.accept(I18n.tr("status.compare_files_cancelled"));
                    } else {
                        dialogService.showMessage(frame, cause.getMessage(), title, JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        progressDialogs.showProgressDialog(frame, title, true, null, null, control::requestCancel,
                OperationExecutionState.RUNNING);
        worker.execute();
    }

    /**
     * Runs on the worker thread: finds the right-hand file, makes both local, summarizes them and,
     * for differing text files, aligns their lines. Exports are released again when this fails.
     */
    private Outcome load(FileItem left, FileItem givenRight, PanelLocation otherLocation, OperationExecutionControl control,
                         Consumer<OperationProgress> progressSink) throws IOException {
        List<TemporaryEntryExporter.ExportedPath> exports = new ArrayList<>();
        try {
            FileItem right = givenRight == null ? namesakeIn(otherLocation, left) : givenRight;
            Path leftPath = localFile(left, exports);
            Path rightPath = localFile(right, exports);
            String leftName = displayPath(left);
            String rightName = displayPath(right);
            Consumer<TextCompareService.CompareProgress> sink = progress -> progressSink.accept(new OperationProgress(
                    null, progress.displayPath(), null, 0, 0, progress.processedBytes(), progress.totalBytes(),
                    I18n.tr("dialog.compare_files_phase_" + progress.phase().name().toLowerCase(Locale.ROOT),
                            progress.displayPath())));
            TextCompareService.CompareSummary summary = compareService.summarize(leftPath, leftName, rightPath, rightName,
                    sink, control);
            TextCompareService.CompareResult lines = !summary.sameContent()
                    && summary.detailViewerKind() == TextCompareService.DetailViewerKind.TEXT
                    ? compareService.compare(leftPath, leftName, rightPath, rightName, sink, control) : null;
            return new Outcome(summary, lines, leftPath, rightPath, exports);
        } catch (IOException | RuntimeException ex) {
            exports.forEach(TemporaryEntryExporter.ExportedPath::close);
            throw ex;
        }
    }

    private void show(Outcome outcome) {
        TextCompareService.CompareSummary summary = outcome.summary();
        String leftName = summary.left().displayPath();
        String rightName = summary.right().displayPath();
        Runnable release = () -> outcome.exports().forEach(TemporaryEntryExporter.ExportedPath::close);
        if (summary.sameContent()) {
            release.run();
            String message = I18n.tr("dialog.compare_files_identical", leftName, rightName);
            statusSink.accept(message);
            dialogService.showMessage(frame, message, I18n.tr("dialog.compare_files_title"), JOptionPane.INFORMATION_MESSAGE);
        } else if (outcome.lines() != null) {
            release.run();
            statusSink.accept(I18n.tr("status.compare_files_differences", outcome.lines().differenceCount()));
            TextCompareDialog.show(frame, outcome.lines());
        } else if (summary.canOpenDetailedCompare()) {
            try {
                BinaryCompareDialog.show(frame, compareService.binaryCompareResult(summary),
                        new SeekableFileBinaryComparePageSource(outcome.leftPath(), outcome.rightPath()), release);
                statusSink.accept(I18n.tr("status.compare_files_binary", leftName, rightName));
            } catch (IOException ex) {
                release.run();
                dialogService.showMessage(frame, ex.getMessage(), I18n.tr("dialog.compare_files_title"), JOptionPane.ERROR_MESSAGE);
            }
        } else {
            release.run();
            String message = I18n.tr("dialog.compare_files_differ_no_view", leftName,
                    FileFormatters.formatSize(summary.left().sizeBytes()), rightName,
                    FileFormatters.formatSize(summary.right().sizeBytes()));
            statusSink.accept(message);
            dialogService.showMessage(frame, message, I18n.tr("dialog.compare_files_title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The entry of the same name in the other panel's folder, as a panel row would show it.
     */
    private static FileItem namesakeIn(PanelLocation location, FileItem item) throws IOException {
        EntryRef entry = location.provider().findChild(location, item.fileName());
        if (entry == null) {
            throw new IOException(I18n.tr("error.compare_files_no_namesake", item.fileName(), location.displayPath()));
        }
        return FileItem.from(entry, null, item.fileName(), 0L, null, "",
                entry.provider().locationForEntry(entry) != null);
    }

    private Path localFile(FileItem item, List<TemporaryEntryExporter.ExportedPath> exports) throws IOException {
        if (item.directory() || item.entry() == null) {
            throw new IOException(I18n.tr("error.compare_files_not_file", item.fileName()));
        }
        if (item.path() != null) {
            return item.path();
        }
        TemporaryEntryExporter.ExportedPath exported = exporter.exportManaged(item);
        exports.add(exported);
        return exported.path();
    }

    private static String displayPath(FileItem item) {
        return item.entry().provider().displayEntryPath(item.entry());
    }

    /**
     * lines is set only for differing text files; exports are the temporary copies to release
     * once the views no longer need them.
     */
    private record Outcome(TextCompareService.CompareSummary summary, TextCompareService.CompareResult lines,
                           Path leftPath, Path rightPath, List<TemporaryEntryExporter.ExportedPath> exports) {
    }
}
