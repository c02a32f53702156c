/*
 * Turns byte counts into short text in 1024-based units with one decimal, using Locale.ROOT so the
 * decimal sign is a point in every locale.
 */
package com.vd.tyrix.ui.table;

import java.util.Locale;

public final class FileFormatters {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private FileFormatters() {
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        // Negative counts show as "0 B".
        long value = Math.max(0L, bytes);
        if (value < 1024L) {
            return value + " " + UNITS[0];
        }
        double scaled = value;
        int unit = 0;
        // Stops at PB. Example: 5000000 / 1024 = 4882.8, / 1024 = 4.77, so unit 2 and "4.8 MB".
        while (scaled >= 1024.0 && unit < UNITS.length - 1) {
            scaled /= 1024.0;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", scaled, UNITS[unit]);
    }

    /**
     * "1.5 MB/s", or blank when there is no speed to show.
     */
    public static String formatTransferSpeed(long bytesPerSecond) {
        return bytesPerSecond <= 0L ? "" : formatSize(bytesPerSecond) + "/s";
    }
}
