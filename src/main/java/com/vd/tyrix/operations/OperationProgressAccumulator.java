/*
 * Builds running item and byte counts for one operation and turns them into OperationProgress
 * events for the listener. It starts from a source tree snapshot, a sync plan or nothing, and the
 * advance methods raise the counts. Both advance methods are synchronized, so the counters and
 * lastReportAt share the object's lock, and report is reached only from inside them. Speed is
 * measured over the time since construction.
 */
package com.vd.tyrix.operations;

/**
 * Counts an operation's items and bytes against its totals and reports them, at most every
 * 100 ms and always when the last item is done.
 */
final class OperationProgressAccumulator {
    /**
     * 100 ms in nanoseconds, compared against differences of System.nanoTime values.
     */
    private static final long REPORT_INTERVAL_NANOS = 100_000_000L;

    private final OperationType type;
    private final int totalItems;
    private final long totalBytes;
    private final OperationProgressListener listener;
    private final long startedAt = System.nanoTime();
    private int processedItems;
    private long processedBytes;
    private long lastReportAt;

    private OperationProgressAccumulator(OperationType type, int totalItems, long totalBytes,
                                         OperationProgressListener listener) {
        this.type = type;
        this.totalItems = totalItems;
        this.totalBytes = totalBytes;
        this.listener = listener;
    }

    static OperationProgressAccumulator forTransfer(OperationType type, OperationSourceTreeSnapshot snapshot,
                                                    OperationProgressListener listener) {
        return new OperationProgressAccumulator(type, snapshot.totalItems(), snapshot.totalBytes(), listener);
    }

    /**
     * Trash moves each root in one step, so then the roots are the items.
     */
    static OperationProgressAccumulator forDelete(OperationSourceTreeSnapshot snapshot,
                                                  OperationProgressListener listener, boolean moveToTrash) {
        int items = moveToTrash ? snapshot.roots().size() : snapshot.totalItems();
        return new OperationProgressAccumulator(OperationType.DELETE, items, snapshot.totalBytes(), listener);
    }

    static OperationProgressAccumulator forSync(DirectorySyncPlan plan, OperationProgressListener listener) {
        // Each plan row counts as one item and no byte total is known, so totalBytes stays 0.
        return new OperationProgressAccumulator(OperationType.SYNC, plan.rows().size(), 0L, listener);
    }

    static OperationProgressAccumulator noOp(OperationType type) {
        // With a total of zero, every batch advance reaches the total and forces a report, which
        // this listener then drops.
        return new OperationProgressAccumulator(type, 0, 0L, OperationProgressListener.noOp());
    }

    int totalItems() {
        return totalItems;
    }

    void advanceItem(String sourceLabel, String targetLabel, long bytes, String message) {
        advanceBatch(sourceLabel, targetLabel, 1, bytes, message);
    }

    synchronized void advanceBatch(String sourceLabel, String targetLabel, long items, long bytes, String message) {
        processedItems += (int) items;
        processedBytes += bytes;
        // Reaching or passing totalItems forces a report, so the final count is never swallowed by
        // the throttle: with a total of 10, the tenth item reports even 5 ms after the previous
        // report.
        report(sourceLabel, targetLabel, message, processedItems >= totalItems);
    }

    synchronized void advanceBytes(String sourceLabel, String targetLabel, long bytes, String message) {
        processedBytes += bytes;
        // Bytes within an item never finish it, so these reports are always throttled.
        report(sourceLabel, targetLabel, message, false);
    }

    private void report(String sourceLabel, String targetLabel, String message, boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastReportAt < REPORT_INTERVAL_NANOS) {
            return;
        }
        lastReportAt = now;
        // Clamped to at least 1 ns so the rate below never divides by zero.
        long elapsedNanos = Math.max(1L, now - startedAt);
        // For example, 50,000,000 bytes after 2,000,000,000 ns gives 25,000,000 bytes per second.
        long bytesPerSecond = (long) (processedBytes * 1_000_000_000.0 / elapsedNanos);
        listener.onProgress(new OperationProgress(type, sourceLabel, targetLabel, processedItems, totalItems,
                processedBytes, totalBytes, bytesPerSecond, message));
    }
}
