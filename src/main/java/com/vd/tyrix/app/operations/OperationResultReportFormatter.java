/*
 * Builds a plain-text, localized report of a finished operation. The report has a header with the
 * type, status and optional paths; then the counts; then, when present, a per-kind failure
 * summary, the skipped items and a detailed failure list. Lines are joined with the platform line
 * separator, and a blank line separates the sections.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationFailureKind;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;

import java.util.LinkedHashMap;
import java.util.Map;

/** Formats a completed file operation into a user-facing diagnostic report. */
final class OperationResultReportFormatter {

    private OperationResultReportFormatter() {
    }

    /**
     * Empty source and target are dropped by the blank checks, so no path lines appear.
     */
    static String format(OperationResult result) {
        return format(result, "", "");
    }

    /**
     * A null result gives an empty string. The final trim removes leading and trailing whitespace,
     * such as blank or whitespace-only lines at either end.
     */
    static String format(OperationResult result, String source, String target) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendLine(report, I18n.tr("dialog.operation_report_operation", operationLabel(result.type())));
        appendLine(report, I18n.tr("dialog.operation_report_status", statusLabel(result)));
        if (source != null && !source.isBlank()) {
            appendLine(report, I18n.tr("dialog.operation_source_label", source));
        }
        if (target != null && !target.isBlank()) {
            appendLine(report, I18n.tr("dialog.operation_target_label", target));
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_total", result.totalItemCount()));
        appendLine(report, I18n.tr("dialog.operation_report_successful", result.processedCount()));
        appendLine(report, I18n.tr("dialog.operation_report_skipped", result.skippedCount()));
        appendLine(report, I18n.tr("dialog.operation_report_failed", result.failedCount()));
        // The retryable line appears only when retry keys exist.
        if (!result.retrySourceKeys().isEmpty()) {
            appendLine(report, I18n.tr("dialog.operation_report_retryable", result.retrySourceKeys().size()));
        }
        // Positive only for aborted operations, so completed runs never print a not-started line.
        int notStartedCount = notStartedCount(result);
        if (notStartedCount > 0) {
            appendLine(report, I18n.tr("dialog.operation_report_not_started", notStartedCount));
        }
        if (result.aborted()) {
            appendLine(report, "");
            appendLine(report, I18n.tr("dialog.operation_report_aborted_note"));
        }
        appendFailureSummary(report, result);
        appendSkippedItems(report, result);
        appendFailures(report, result);
        return report.toString().trim();
    }

    /**
     * LinkedHashMap keeps kinds in first-seen order. For example, failures ACCESS_DENIED,
     * NOT_FOUND, ACCESS_DENIED give two lines, with ACCESS_DENIED counted 2 and listed first. A
     * null failure or a null kind is counted as UNKNOWN.
     */
    private static void appendFailureSummary(StringBuilder report, OperationResult result) {
        if (result.failures().isEmpty()) {
            return;
        }
        Map<OperationFailureKind, Integer> counts = new LinkedHashMap<>();
        for (OperationFailure failure : result.failures()) {
            OperationFailureKind kind = failure == null || failure.kind() == null
                    ? OperationFailureKind.UNKNOWN
                    : failure.kind();
            counts.merge(kind, 1, Integer::sum);
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_failure_summary_section"));
        for (Map.Entry<OperationFailureKind, Integer> entry : counts.entrySet()) {
            appendLine(report, " - " + I18n.tr(
                    "dialog.operation_report_failure_summary_line",
                    failureKindLabel(entry.getKey()),
                    entry.getValue()));
        }
    }

    /**
     * Numbered from 1. A null or blank entry prints as a dash.
     */
    private static void appendSkippedItems(StringBuilder report, OperationResult result) {
        if (result.skippedItems().isEmpty()) {
            return;
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_skipped_section"));
        int index = 1;
        for (String skippedItem : result.skippedItems()) {
            appendLine(report, index + ". " + valueOrDash(skippedItem));
            index++;
        }
    }

    /**
     * Each failure prints a numbered path line and then three lines indented three spaces: kind,
     * whether it aborted the operation, and the message.
     */
    private static void appendFailures(StringBuilder report, OperationResult result) {
        if (result.failures().isEmpty()) {
            return;
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_failed_section"));
        int index = 1;
        for (OperationFailure failure : result.failures()) {
            appendLine(report, index + ". " + valueOrDash(failure.pathLabel()));
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_type",
                    failureKindLabel(failure.kind())));
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_effect",
                    I18n.tr(failure.abortsOperation()
                            ? "dialog.operation_report_failure_effect_aborted"
                            : "dialog.operation_report_failure_effect_continued")));
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_message",
                    valueOrDash(failure.message())));
            index++;
        }
    }

    /**
     * For example, 10 total with 4 processed, 1 skipped and 2 failed gives 3. Counts that add up
     * past the total are clamped to 0.
     */
    private static int notStartedCount(OperationResult result) {
        if (!result.aborted()) {
            return 0;
        }
        return Math.max(
                0,
                result.totalItemCount()
                        - result.processedCount()
                        - result.skippedCount()
                        - result.failedCount());
    }

    /**
     * Aborted is checked first, so an aborted run that also failed fully is reported as aborted.
     * Any other result that is not a full failure gets the with-issues label.
     */
    private static String statusLabel(OperationResult result) {
        if (result.aborted()) {
            return I18n.tr("dialog.operation_report_status_aborted");
        }
        if (result.isFullFailure()) {
            return I18n.tr("dialog.operation_report_status_failed");
        }
        return I18n.tr("dialog.operation_report_status_with_issues");
    }

    private static String operationLabel(OperationType type) {
        // The switch expression has no default, so it must cover every OperationType constant to
        // compile.
        return switch (type) {
            case COPY -> I18n.tr("dialog.operation_report_operation_copy");
            case MOVE -> I18n.tr("dialog.operation_report_operation_move");
            case DELETE -> I18n.tr("dialog.operation_report_operation_delete");
            case RESTORE -> I18n.tr("dialog.operation_report_operation_restore");
            case SYNC -> I18n.tr("dialog.operation_report_operation_sync");
            case TIMESTAMP -> I18n.tr("dialog.operation_report_operation_timestamp");
        };
    }

    /**
     * Package-private so other classes can reuse it. A null kind is labelled as UNKNOWN.
     */
    static String failureKindLabel(OperationFailureKind kind) {
        return switch (kind == null ? OperationFailureKind.UNKNOWN : kind) {
            case ITEM -> I18n.tr("dialog.operation_failure_kind_item");
            case NOT_FOUND -> I18n.tr("dialog.operation_failure_kind_not_found");
            case ACCESS_DENIED -> I18n.tr("dialog.operation_failure_kind_access_denied");
            case NO_SPACE -> I18n.tr("dialog.operation_failure_kind_no_space");
            case TARGET_BUSY -> I18n.tr("dialog.operation_failure_kind_target_busy");
            case CONFLICT -> I18n.tr("dialog.operation_failure_kind_conflict");
            case INTEGRITY -> I18n.tr("dialog.operation_failure_kind_integrity");
            case AUTHENTICATION -> I18n.tr("dialog.operation_failure_kind_authentication");
            case CONNECTION -> I18n.tr("dialog.operation_failure_kind_connection");
            case PROVIDER_UNAVAILABLE -> I18n.tr("dialog.operation_failure_kind_provider_unavailable");
            case UNKNOWN -> I18n.tr("dialog.operation_failure_kind_unknown");
        };
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * The separator goes only between lines, so the report never starts with a blank line. A null
     * line becomes an empty line.
     */
    private static void appendLine(StringBuilder report, String line) {
        if (report.length() > 0) {
            report.append(System.lineSeparator());
        }
        report.append(line == null ? "" : line);
    }
}
