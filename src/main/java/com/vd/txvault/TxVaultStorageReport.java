package com.vd.txvault;

/**
 * Storage and allocation report for a TxVault. Negative sizes and counts are clamped to zero.
 */
public record TxVaultStorageReport(
        TxVaultSizeMode sizeMode,
        long outerSize,
        long fixedOuterSize,
        long logicalUsedBytes,
        long livePlaintextBytes,
        long liveExtentBytes,
        long activeMetadataBytes,
        long previousMetadataBytes,
        long freeExtentBytes,
        long reusableFreeExtentBytes,
        long pendingFreeExtentBytes,
        int freeExtentCount,
        int reusableFreeExtentCount,
        long untrackedTailBytes) {

    /**
     * Clamping runs before the fields are assigned, so every accessor and derived value starts
     * from numbers that are zero or more.
     */
    public TxVaultStorageReport {
        outerSize = nonNegative(outerSize);
        fixedOuterSize = nonNegative(fixedOuterSize);
        logicalUsedBytes = nonNegative(logicalUsedBytes);
        livePlaintextBytes = nonNegative(livePlaintextBytes);
        liveExtentBytes = nonNegative(liveExtentBytes);
        activeMetadataBytes = nonNegative(activeMetadataBytes);
        previousMetadataBytes = nonNegative(previousMetadataBytes);
        freeExtentBytes = nonNegative(freeExtentBytes);
        reusableFreeExtentBytes = nonNegative(reusableFreeExtentBytes);
        pendingFreeExtentBytes = nonNegative(pendingFreeExtentBytes);
        freeExtentCount = Math.max(0, freeExtentCount);
        reusableFreeExtentCount = Math.max(0, reusableFreeExtentCount);
        untrackedTailBytes = nonNegative(untrackedTailBytes);
    }

    /** Combined active and previous metadata bytes. */
    public long metadataBytes() {
        return saturatingAdd(activeMetadataBytes, previousMetadataBytes);
    }

    /** Live extent bytes plus metadata bytes. */
    public long trackedEncryptedBytes() {
        return saturatingAdd(liveExtentBytes, metadataBytes());
    }

    /** Outer size beyond the live plaintext bytes, never negative. */
    public long storageOverheadBytes() {
        // Both operands are non-negative, so the subtraction cannot overflow; if plaintext exceeds
        // the outer size the result is 0, e.g. outer 100 and plaintext 150 give 0.
        return Math.max(0L, outerSize - livePlaintextBytes);
    }

    /** Whether any internal free extent space exists. */
    public boolean hasInternalFreeSpace() {
        return freeExtentBytes > 0L;
    }

    /** Whether reusable free extent space exists. */
    public boolean hasReusableFreeSpace() {
        return reusableFreeExtentBytes > 0L;
    }

    /** Whether free extent space is pending before it can be reused. */
    public boolean hasPendingFreeSpace() {
        return pendingFreeExtentBytes > 0L;
    }

    /** Whether untracked tail space exists. */
    public boolean hasUntrackedTailSpace() {
        return untrackedTailBytes > 0L;
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Relies on both arguments being non-negative, as the constructor ensures; an overflow then
     * wraps below first (Long.MAX_VALUE + 1 becomes Long.MIN_VALUE) and is capped at
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long first, long second) {
        long result = first + second;
        return result < first ? Long.MAX_VALUE : result;
    }
}
