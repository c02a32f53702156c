package com.vd.tyrix.settings.model;

/**
 * Download and upload limits for remote transfers in bytes per second; 0 is unlimited.
 */
public record TransferBandwidthSettings(long downloadBytesPerSecond, long uploadBytesPerSecond) {
    public static TransferBandwidthSettings defaults() {
        return new TransferBandwidthSettings(0L, 0L);
    }

    public static long sanitize(long bytesPerSecond) {
        return Math.max(0L, bytesPerSecond);
    }
}
