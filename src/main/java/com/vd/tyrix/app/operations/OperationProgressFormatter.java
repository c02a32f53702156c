/*
 * Turns an OperationProgress into localized text. It produces a byte line for the progress dialog
 * and a short percentage line for the activity log. Transfer speed is added only for copy, move
 * and sync. An estimated time is added only when a speed is shown and bytes remain.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.ui.table.FileFormatters;

/** Formats transfer progress details that are shown both in progress dialogs and activity log. */
public final class OperationProgressFormatter {
    private OperationProgressFormatter() {
    }

    /**
     * A null progress yields the zero-of-zero byte text. Otherwise the estimate is computed only
     * after a speed was found, so it never appears without a speed.
     */
    public static String dialogByteProgressText(OperationProgress progress) {
        if (progress == null) {
            return I18n.tr(
                    "dialog.operation_bytes_progress",
                    FileFormatters.formatSize(0L),
                    FileFormatters.formatSize(0L));
        }
        String bytes = I18n.tr(
                "dialog.operation_bytes_progress",
                FileFormatters.formatSize(progress.processedBytes()),
                FileFormatters.formatSize(progress.totalBytes()));
        String speed = transferSpeedText(progress);
        if (speed == null) {
            return bytes;
        }
        String eta = etaText(progress);
        if (eta == null) {
            return I18n.tr("dialog.operation_bytes_progress_with_speed", bytes, speed);
        }
        return I18n.tr("dialog.operation_bytes_progress_with_speed_eta", bytes, speed, eta);
    }

    /**
     * Returns null for a null progress. It also returns null when there is no byte or item total
     * and no speed to show; otherwise it returns whichever parts exist.
     */
    public static String activityProgressText(OperationProgress progress) {
        if (progress == null) {
            return null;
        }
        String percent = byteOrItemPercentText(progress);
        String speed = transferSpeedText(progress);
        if (percent == null) {
            return speed;
        }
        if (speed == null) {
            return percent;
        }
        return I18n.tr("activity.operation_progress_with_speed", percent, speed);
    }

    /**
     * Bytes take priority over items when both totals are set.
     */
    private static String byteOrItemPercentText(OperationProgress progress) {
        if (progress.totalBytes() > 0L) {
            return percentText(progress.processedBytes(), progress.totalBytes());
        }
        if (progress.totalItems() > 0) {
            return percentText(progress.processedItems(), progress.totalItems());
        }
        return null;
    }

    private static String transferSpeedText(OperationProgress progress) {
        if (!isTransferOperation(progress)) {
            return null;
        }
        String speed = FileFormatters.formatTransferSpeed(progress.bytesPerSecond());
        // A blank formatter result counts as no speed, so no empty speed segment is joined into
        // the text.
        return speed.isBlank() ? null : speed;
    }

    private static boolean isTransferOperation(OperationProgress progress) {
        OperationType type = progress == null ? null : progress.type();
        return type == OperationType.COPY || type == OperationType.MOVE || type == OperationType.SYNC;
    }

    /**
     * Rounds up. For example, 1,000,000 bytes left at 300,000 bytes per second gives ceil(3.33) =
     * 4 seconds. Below 90 seconds the value is shown in seconds; 100 seconds becomes ceil(100 /
     * 60) = 2 minutes.
     */
    private static String etaText(OperationProgress progress) {
        if (progress.totalBytes() <= 0L || progress.bytesPerSecond() <= 0L) {
            return null;
        }
        long remainingBytes = Math.max(0L, progress.totalBytes() - progress.processedBytes());
        if (remainingBytes <= 0L) {
            return null;
        }
        long seconds = Math.max(1L, (long) Math.ceil((double) remainingBytes / progress.bytesPerSecond()));
        if (seconds < 90L) {
            return I18n.tr("dialog.operation_eta_seconds", seconds);
        }
        long minutes = Math.max(1L, (long) Math.ceil(seconds / 60.0));
        return I18n.tr("dialog.operation_eta_minutes", minutes);
    }

    /**
     * Floors after clamping processed into 0..total, so 999 of 1000 gives 99% and 100% appears
     * only when the work is complete.
     */
    private static String percentText(long processed, long total) {
        if (total <= 0L) {
            return null;
        }
        long safeProcessed = Math.max(0L, Math.min(processed, total));
        int percent = (int) Math.floor(safeProcessed * 100.0 / total);
        return Math.max(0, Math.min(100, percent)) + "%";
    }
}
