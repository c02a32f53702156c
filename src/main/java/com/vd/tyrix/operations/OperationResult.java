/*
 * Holds one operation's outcome counts and lists, and derives the checks a caller uses to pick how
 * to report it. Each shorter constructor delegates to the next longer one, filling the missing
 * components with empty lists and false.
 */
package com.vd.tyrix.operations;

import java.util.List;

/**
 * What an operation did: processed, skipped and failed counts out of the total, the skipped
 * items, the failures, the keys of the targets it completed and of the sources to retry, and
 * whether it stopped early.
 */
public record OperationResult(
        OperationType type,
        int processedCount,
        int skippedCount,
        int totalItemCount,
        List<String> skippedItems,
        List<OperationFailure> failures,
        List<String> completedTargetKeys,
        List<String> retrySourceKeys,
        boolean aborted
) {
    public OperationResult(OperationType type, int processedCount, int skippedCount, int totalItemCount,
                           List<String> skippedItems, List<OperationFailure> failures,
                           List<String> completedTargetKeys, boolean aborted) {
        // Without retry keys, the list is empty.
        this(type, processedCount, skippedCount, totalItemCount, skippedItems, failures, completedTargetKeys, List.of(), aborted);
    }

    public OperationResult(OperationType type, int processedCount, int skippedCount, int totalItemCount,
                           List<String> skippedItems, List<OperationFailure> failures,
                           List<String> completedTargetKeys) {
        this(type, processedCount, skippedCount, totalItemCount, skippedItems, failures, completedTargetKeys, false);
    }

    public OperationResult(OperationType type, int processedCount, int skippedCount, int totalItemCount,
                           List<String> skippedItems, List<OperationFailure> failures) {
        this(type, processedCount, skippedCount, totalItemCount, skippedItems, failures, List.of());
    }

    /**
     * Nothing skipped or failed, but processedCount may still be below totalItemCount.
     */
    public static OperationResult completed(OperationType type, int processedCount, int totalItemCount) {
        return new OperationResult(type, processedCount, 0, totalItemCount, List.of(), List.of());
    }

    public int failedCount() {
        return failures.size();
    }

    public boolean hasIssues() {
        // An aborted run has issues even when nothing was skipped or failed.
        return skippedCount > 0 || !failures.isEmpty() || aborted;
    }

    public boolean isSingleItem() {
        // Looks only at the total, not at how many items were processed.
        return totalItemCount == 1;
    }

    public boolean isSingleFailure() {
        // True only for a total of 1 with exactly one failure recorded; a single item with two
        // failures does not count.
        return isSingleItem() && failures.size() == 1;
    }

    public boolean isSingleSkipped() {
        return isSingleItem() && skippedCount == 1;
    }

    /**
     * Something failed and nothing was done.
     */
    public boolean isFullFailure() {
        // With 3 failures and 0 processed this is a full failure; with 1 processed it is not.
        // Skips alone never make one.
        return !failures.isEmpty() && processedCount == 0;
    }
}
