/*
 * Turns an OperationResult into entries for OperationLogService. A single-item result yields one
 * entry whose source and target are built from the lone FileItem, falling back to the panel
 * locations. Any other result yields a summary entry with counts, followed by one entry per
 * skipped item and one per failure. The outcome is FAILURE when anything failed, WARNING when
 * anything was skipped, and SUCCESS otherwise, and failure messages combine a kind label with the
 * failure's text.
 */
package com.vd.tyrix.app.operations;

import static com.vd.tyrix.i18n.I18n.tr;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

public final class OperationLogMapper {
    private final OperationLogService logService;

    public OperationLogMapper(OperationLogService logService) {
        this.logService = logService;
    }

    public void logResult(
            OperationPresentation presentation,
            OperationResult result,
            String sourceProviderId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            List<FileItem> sourceItems,
            String reportLogDirRef
    ) {
        if (result.isSingleItem()) {
            logSingleItemResult(
                    presentation,
                    result,
                    sourceProviderId,
                    sourceLocation,
                    targetLocation,
                    sourceItems,
                    reportLogDirRef
            );
            return;
        }

        logAggregateResult(
                presentation,
                result,
                sourceProviderId,
                sourceLocation,
                targetLocation,
                reportLogDirRef
        );
    }

    private void logSingleItemResult(
            OperationPresentation presentation,
            OperationResult result,
            String sourceProviderId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            List<FileItem> sourceItems,
            String reportLogDirRef
    ) {
        // The item is used only when exactly one was supplied; with two items or null, the source
        // and target fall back to the panel locations.
        var singleItem = sourceItems == null || sourceItems.size() != 1 ? null : sourceItems.get(0);
        var source = singleItemSource(singleItem, sourceLocation);
        var target = singleItemTarget(singleItem, targetLocation);

        // Both the flag and a non-empty list are required; a single failure with an empty list
        // falls through to the later branches.
        if (result.isSingleFailure() && !result.failures().isEmpty()) {
            var failure = result.failures().get(0);
            logService.log(
                    sourceProviderId,
                    presentation.logAction(),
                    OperationLogOutcome.FAILURE,
                    failureLabel(failure, source),
                    target,
                    failureLogMessage(failure),
                    reportLogDirRef,
                    OperationResultReportFormatter.format(result, source, target)
            );
            return;
        }

        if (result.isSingleSkipped() && !result.skippedItems().isEmpty()) {
            logService.log(
                    sourceProviderId,
                    presentation.logAction(),
                    OperationLogOutcome.WARNING,
                    source.isBlank() ? result.skippedItems().get(0) : source,
                    target,
                    tr("log.operation_skipped_item"),
                    reportLogDirRef,
                    OperationResultReportFormatter.format(result, source, target)
            );
            return;
        }

        // A success entry carries an empty message and uses the overload without report text.
        logService.log(
                sourceProviderId,
                presentation.logAction(),
                OperationLogOutcome.SUCCESS,
                source,
                target,
                "",
                reportLogDirRef
        );
    }

    private void logAggregateResult(
            OperationPresentation presentation,
            OperationResult result,
            String sourceProviderId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            String reportLogDirRef
    ) {
        // Failures outrank skips: 5 processed, 1 skipped and 0 failed gives WARNING, while any
        // failed count above zero gives FAILURE.
        var outcome = result.failedCount() > 0
                ? OperationLogOutcome.FAILURE
                : result.skippedCount() > 0 ? OperationLogOutcome.WARNING : OperationLogOutcome.SUCCESS;
        var source = sourceLocation == null ? "" : sourceLocation.displayPath();
        var target = targetLocation == null ? "" : targetLocation.displayPath();

        // A report is attached to the summary only when the result has issues; a clean run logs
        // empty report text.
        var reportText = result.hasIssues()
                ? OperationResultReportFormatter.format(result, source, target)
                : "";
        // The message key depends on whether the run was aborted, and both keys receive the
        // processed, skipped and failed counts in that order.
        logService.log(
                sourceProviderId,
                presentation.logAction(),
                outcome,
                source,
                target,
                result.aborted()
                        ? tr(
                                "log.operation_result_aborted",
                                result.processedCount(),
                                result.skippedCount(),
                                result.failedCount()
                        )
                        : tr("log.operation_result", result.processedCount(), result.skippedCount(), result.failedCount()),
                reportLogDirRef,
                reportText
        );
        // Per-item entries follow the summary, skipped items before failures, and carry no report
        // text.
        result.skippedItems().forEach(skippedItem -> logService.log(
                sourceProviderId,
                presentation.logAction(),
                OperationLogOutcome.WARNING,
                skippedItem,
                target,
                tr("log.operation_skipped_item"),
                reportLogDirRef
        ));
        result.failures().forEach(failure -> logService.log(
                sourceProviderId,
                presentation.logAction(),
                OperationLogOutcome.FAILURE,
                failureLabel(failure, source),
                target,
                failureLogMessage(failure),
                reportLogDirRef
        ));
    }

    /**
     * Tries in order the provider's display path for the entry, the local path, the file name,
     * then the source location, giving an empty string when none is available.
     */
    private static String singleItemSource(FileItem item, PanelLocation sourceLocation) {
        if (item != null && item.entry() != null) {
            var displayPath = item.entry().provider().displayEntryPath(item.entry());
            if (displayPath != null && !displayPath.isBlank()) {
                return displayPath;
            }
        }
        if (item != null && item.path() != null) {
            return item.path().toString();
        }
        if (item != null && item.fileName() != null && !item.fileName().isBlank()) {
            return item.fileName();
        }
        return sourceLocation == null ? "" : sourceLocation.displayPath();
    }

    /**
     * Appends the file name to the target location with one slash: "/data" and "a.txt" give
     * "/data/a.txt", while "/" gives "/a.txt"; a null location gives an empty string even when an
     * item exists.
     */
    private static String singleItemTarget(FileItem item, PanelLocation targetLocation) {
        if (targetLocation == null) {
            return "";
        }
        if (item != null && item.fileName() != null && !item.fileName().isBlank()) {
            var base = targetLocation.displayPath();
            return base.endsWith("/") ? base + item.fileName() : base + "/" + item.fileName();
        }
        return targetLocation.displayPath();
    }

    private static String failureLabel(OperationFailure failure, String fallbackSource) {
        // Prefers the failure's own path label and falls back to the given source when the label
        // is missing or blank.
        if (failure != null && failure.pathLabel() != null && !failure.pathLabel().isBlank()) {
            return failure.pathLabel();
        }
        return fallbackSource;
    }

    private static String failureLogMessage(OperationFailure failure) {
        // A null failure yields an empty message; otherwise the kind label is combined with the
        // message, and a blank message is shown as "-".
        if (failure == null) {
            return "";
        }
        return tr(
                "log.operation_failure_message",
                OperationResultReportFormatter.failureKindLabel(failure.kind()),
                valueOrDash(failure.message())
        );
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
