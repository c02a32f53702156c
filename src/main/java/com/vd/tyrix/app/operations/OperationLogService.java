/*
 * Each entry becomes one line appended to operations.log with time, provider, action, outcome,
 * source, target and message. When report text and a report folder are both given, the text is
 * first written to its own timestamped file and that file's path fills the last column. The full
 * method is synchronized, so entries from one instance never interleave, and I/O failures go to
 * the diagnostics log instead of being thrown.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.diagnostics.DiagnosticsLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Appends one tab-separated line per entry to operations.log in the program's data folder. A
 * report text is written to its own file in the report folder that the entry names, and the line
 * points at it.
 */
public final class OperationLogService {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Milliseconds in report names keep two reports of the same action within one second in
     * separate files.
     */
    private static final DateTimeFormatter REPORT_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Path logFile;

    public OperationLogService(Path dataFolder) {
        this.logFile = dataFolder.resolve("operations.log");
    }

    public void log(String providerId, String action, OperationLogOutcome outcome, String source, String target,
                    String message, String reportLogDirRef) {
        // With no report text no report file is written and the report column stays empty.
        log(providerId, action, outcome, source, target, message, reportLogDirRef, null);
    }

    public synchronized void log(String providerId, String action, OperationLogOutcome outcome, String source,
                                 String target, String message, String reportLogDirRef, String reportText) {
        // One timestamp serves both the log line and the report file name, so the two match.
        LocalDateTime now = LocalDateTime.now();
        try {
            Files.createDirectories(logFile.getParent());
            String report = "";
            if (reportText != null && !reportText.isBlank() && reportLogDirRef != null) {
                Path reportFile = Path.of(reportLogDirRef).resolve(REPORT_TIME.format(now) + "-" + action + ".txt");
                Files.createDirectories(reportFile.getParent());
                Files.writeString(reportFile, reportText, StandardCharsets.UTF_8);
                report = reportFile.toString();
            }
            // Null provider, source or target are written as the text null, and newlines in the
            // message become spaces so each entry stays on one line.
            String line = String.join("\t", TIME.format(now), String.valueOf(providerId), action, outcome.name(),
                    String.valueOf(source), String.valueOf(target), message == null ? "" : message.replace('\n', ' '),
                    report) + System.lineSeparator();
            Files.writeString(logFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // A failed write loses only this entry; the caller's operation is not affected.
            DiagnosticsLog.warn("operation.log_write_failed", Map.of("file", logFile.toString()), ex);
        }
    }
}
