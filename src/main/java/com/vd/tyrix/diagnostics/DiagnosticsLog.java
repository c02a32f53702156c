/*
 * Logs warning events as the event name followed by its fields, sorted by key through a TreeMap so
 * the fields print in a fixed order.
 */
package com.vd.tyrix.diagnostics;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes diagnostic events with their fields to the program's log.
 */
public final class DiagnosticsLog {
    private static final Logger LOGGER = Logger.getLogger("com.vd.tyrix");

    private DiagnosticsLog() {
    }

    public static void warn(String event, Map<String, String> fields) {
        warn(event, fields, null);
    }

    public static void warn(String event, Map<String, String> fields, Throwable error) {
        // A null field map prints as {}; the error, when given, is attached to the log record.
        LOGGER.log(Level.WARNING, event + " " + (fields == null ? Map.of() : new TreeMap<>(fields)), error);
    }
}
