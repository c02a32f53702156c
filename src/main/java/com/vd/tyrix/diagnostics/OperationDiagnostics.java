/*
 * Callers take start() before a step and pass its value to record(), which logs the elapsed time.
 */
package com.vd.tyrix.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timings of operation steps, logged at FINE level.
 */
public final class OperationDiagnostics {
    private static final Logger LOGGER = Logger.getLogger("com.vd.tyrix.operations");

    private OperationDiagnostics() {
    }

    public static long start() {
        return System.nanoTime();
    }

    public static void record(String metric, long startedAt) {
        // The check skips building the message when FINE is off; nanoseconds divide down to whole
        // milliseconds, so 2,500,000 ns logs 2 ms.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(metric + " " + (System.nanoTime() - startedAt) / 1_000_000L + " ms");
        }
    }
}
