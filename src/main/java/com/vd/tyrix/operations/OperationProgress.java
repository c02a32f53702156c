/*
 * Immutable snapshot of an operation's progress: item and byte counts, transfer rate and a
 * message; the shorter constructor fills in a rate of zero.
 */
package com.vd.tyrix.operations;

public record OperationProgress(
        OperationType type,
        String sourceLabel,
        String targetLabel,
        int processedItems,
        int totalItems,
        long processedBytes,
        long totalBytes,
        long bytesPerSecond,
        String message
) {
    public OperationProgress(
            OperationType type,
            String sourceLabel,
            String targetLabel,
            int processedItems,
            int totalItems,
            long processedBytes,
            long totalBytes,
            String message
    ) {
        this(type, sourceLabel, targetLabel, processedItems, totalItems, processedBytes, totalBytes, 0L, message);
    }

    public OperationProgress {
        // Negative rates are clamped, so -500 becomes 0 and readers never see a rate below zero.
        bytesPerSecond = Math.max(0L, bytesPerSecond);
    }
}
