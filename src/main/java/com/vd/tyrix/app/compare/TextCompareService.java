/*
 * Compares two files and either reports whether their bytes match (summarize) or also lines up
 * their text into rows (compare). Each public path loads the left file and then the right through
 * load, which reads up to MAX_COMPARE_BYTES into memory and classes the content as text, binary,
 * too large or not valid UTF-8. It reports progress and checks for cancellation between chunks.
 * summarizeOutcome decides equality from sizes, from the loaded arrays, or by streaming both files
 * from disk, and returns the first differing offset with hex previews. When both sides are text,
 * compare aligns lines greedily with align and findMatch, and records carry the results with null
 * fields replaced by defaults.
 */
package com.vd.tyrix.app.compare;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationRuntimeControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Holds only constants and static helpers, so one instance can serve any number of comparisons.
 */
public final class TextCompareService {
    /**
     * Limit of 2,097,152 bytes; larger files are never read into memory, are classed TOO_LARGE,
     * and are compared only by streaming.
     */
    public static final long MAX_COMPARE_BYTES = 2L * 1024L * 1024L;
    /**
     * How many lines past the current one findMatch looks when trying to resynchronise after a
     * mismatch.
     */
    private static final int REALIGN_WINDOW = 8;
    /**
     * Chunk size of 65,536 bytes, used both by readBytes and by each side of compareStreaming.
     */
    private static final int READ_BUFFER_SIZE = 64 * 1024;
    /**
     * Number of bytes rendered as hex on each side at the first difference.
     */
    private static final int PREVIEW_BYTES = 16;
    /**
     * Minimum byte gap between progress reports. Loaded files stay under 2 MiB, so readBytes
     * reports only at the start, after the first chunk, and at the end.
     */
    private static final long PROGRESS_REPORT_BYTES = 8L * 1024L * 1024L;

    /**
     * Runs with no progress output; cancellation still happens if the calling thread is
     * interrupted, because checkCancelledInternal checks the interrupt flag.
     */
    public CompareSummary summarize(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath) throws IOException {
        return summarize(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progress -> {
        }, () -> false);
    }

    /**
     * Wraps the supplier into a runtime control; a null supplier is treated as never requesting
     * cancellation.
     */
    public CompareSummary summarize(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath,
                                    Consumer<CompareProgress> progressSink, BooleanSupplier cancellationRequested) throws IOException {
        return summarize(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progressSink, runtimeControl(cancellationRequested));
    }

    /**
     * Loads both files without splitting lines, because a summary needs only kinds, sizes and byte
     * equality. Null sink and control are replaced, so later helpers may call them freely.
     */
    public CompareSummary summarize(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath,
                                    Consumer<CompareProgress> progressSink, OperationRuntimeControl runtimeControl) throws IOException {
        Consumer<CompareProgress> effectiveProgressSink = progressSink == null ? progress -> {
        } : progressSink;
        OperationRuntimeControl effectiveRuntimeControl = runtimeControl == null ? runtimeControl(null) : runtimeControl;
        // The left file is read completely before the right is opened, so progress arrives as
        // LEFT_INPUT and then RIGHT_INPUT, and a cancellation during the left read never touches
        // the right file.
        LoadedDocument left = load(leftPath, leftDisplayPath, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.LEFT_INPUT, false);
        LoadedDocument right = load(rightPath, rightDisplayPath, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.RIGHT_INPUT, false);
        // Unlike compare, this runs the byte comparison even for two text files, so a summary
        // always knows the first differing offset.
        CompareOutcomeData outcome = summarizeOutcome(leftPath, rightPath, left, right, effectiveProgressSink, effectiveRuntimeControl);
        return new CompareSummary(left.toFileInfo(), right.toFileInfo(), outcome.sameContent(), outcome.binaryComparison(), detailViewerKind(left, right));
    }

    /**
     * Same as the six-argument overload with no progress and a supplier that never cancels; thread
     * interrupts still cancel.
     */
    public CompareResult compare(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath) throws IOException {
        return compare(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progress -> {
        }, () -> false);
    }

    /**
     * Adapts the supplier with runtimeControl, so awaitIfPaused only checks cancellation and never
     * waits.
     */
    public CompareResult compare(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath,
                                 Consumer<CompareProgress> progressSink, BooleanSupplier cancellationRequested) throws IOException {
        return compare(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progressSink, runtimeControl(cancellationRequested));
    }

    /**
     * Loads with lines split. Only when both sides are TEXT is a row alignment built; other kinds
     * fall back to the byte comparison.
     */
    public CompareResult compare(Path leftPath, String leftDisplayPath, Path rightPath, String rightDisplayPath,
                                 Consumer<CompareProgress> progressSink, OperationRuntimeControl runtimeControl) throws IOException {
        Consumer<CompareProgress> effectiveProgressSink = progressSink == null ? progress -> {
        } : progressSink;
        OperationRuntimeControl effectiveRuntimeControl = runtimeControl == null ? runtimeControl(null) : runtimeControl;
        LoadedDocument left = load(leftPath, leftDisplayPath, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.LEFT_INPUT, true);
        LoadedDocument right = load(rightPath, rightDisplayPath, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.RIGHT_INPUT, true);
        // sameContent comes from raw byte equality, not from the rows. For example, "a\r\nb"
        // against "a\nb" normalises to the same lines, giving zero differences but sameContent
        // false.
        if (left.textComparable() && right.textComparable()) {
            List<Row> rows = align(left.lines(), right.lines());
            // Counts every row that is not EQUAL, so a line replaced by two lines may count as two
            // differences.
            int differences = (int) rows.stream().filter(row -> row.kind() != RowKind.EQUAL).count();
            // Text results carry an empty BinaryComparison with no offset, because the row list
            // already shows where the files differ.
            return new CompareResult(left.toCompareDocument(), right.toCompareDocument(), List.copyOf(rows), differences, BinaryComparison.identical(), Arrays.equals(left.bytes(), right.bytes()));
        }
        // Non-text pairs get no rows and a zero count; any difference is described only by the
        // offset and previews.
        CompareOutcomeData outcome = summarizeOutcome(leftPath, rightPath, left, right, effectiveProgressSink, effectiveRuntimeControl);
        return new CompareResult(left.toCompareDocument(), right.toCompareDocument(), List.of(), 0, outcome.binaryComparison(), outcome.sameContent());
    }

    /**
     * Builds a result from an earlier summary without reading the files again, so the documents
     * have no lines. A null summary gives empty documents and sameContent false.
     */
    public CompareResult binaryCompareResult(CompareSummary summary) {
        if (summary == null) {
            return new CompareResult(null, null, List.of(), 0, BinaryComparison.identical(), false);
        }
        return new CompareResult(
                new CompareDocument(summary.left().displayPath(), summary.left().sizeBytes(), summary.left().kind(), List.of()),
                new CompareDocument(summary.right().displayPath(), summary.right().sizeBytes(), summary.right().kind(), List.of()),
                List.of(),
                0,
                summary.binaryComparison(),
                summary.sameContent()
        );
    }

    private static LoadedDocument load(Path path, String displayPath, Consumer<CompareProgress> progressSink,
                                      OperationRuntimeControl runtimeControl, ComparePhase phase,
                                      boolean includeLines) throws IOException {
        // The size read here sets both the limit check and the length of the array readBytes
        // fills.
        long size = Files.size(path);
        String effectiveDisplayPath = displayPath(path, displayPath);
        // bytes stays null for oversize files, which makes summarizeOutcome fall back to streaming
        // from disk.
        if (size > MAX_COMPARE_BYTES) {
            return new LoadedDocument(effectiveDisplayPath, size, DocumentKind.TOO_LARGE, null, List.of());
        }
        byte[] bytes = readBytes(path, effectiveDisplayPath, size, phase, progressSink, runtimeControl);
        // Binary detection runs before decoding, so a NUL byte makes a file BINARY even if it
        // would decode as UTF-8.
        if (looksBinary(bytes)) {
            return new LoadedDocument(effectiveDisplayPath, size, DocumentKind.BINARY, bytes, List.of());
        }
        try {
            // The bytes are always decoded, so text that is not valid UTF-8 is classed as
            // UNSUPPORTED_ENCODING even when no lines are wanted.
            String text = decodeUtf8(bytes);
            // Lines are split only when compare asked for them; summarize keeps an empty list.
            return new LoadedDocument(effectiveDisplayPath, size, DocumentKind.TEXT, bytes, includeLines ? splitLines(text) : List.of());
        } catch (CharacterCodingException ex) {
            return new LoadedDocument(effectiveDisplayPath, size, DocumentKind.UNSUPPORTED_ENCODING, bytes, List.of());
        }
    }

    private static byte[] readBytes(Path path, String displayPath, long totalBytes, ComparePhase phase,
                                    Consumer<CompareProgress> progressSink, OperationRuntimeControl runtimeControl) throws IOException {
        // Guards the cast to int below, since an array cannot hold more than Integer.MAX_VALUE
        // elements.
        if (totalBytes < 0L || totalBytes > Integer.MAX_VALUE) {
            throw new IOException(I18n.tr("error.compare_buffer_size_unsupported"));
        }
        // If the file shrinks after its size was taken, the read loop ends at end of stream and
        // the rest of this array stays zero-filled.
        byte[] bytes = new byte[(int) totalBytes];
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        long processedBytes = 0L;
        long nextReportBytes = 0L;
        // An initial zero report lets a listener show the phase before any bytes arrive.
        reportProgress(progressSink, phase, displayPath, 0L, totalBytes);
        try (InputStream input = Files.newInputStream(path)) {
            int offset = 0;
            int read;
            // Reading stops at the size taken before, so a file that grows meanwhile is compared as
            // it was then.
            while (offset < bytes.length
                    && (read = input.read(buffer, 0, Math.min(buffer.length, bytes.length - offset))) != -1) {
                // Cancellation raises InterruptedIOException here, and try-with-resources closes
                // the stream on the way out.
                checkpoint(runtimeControl);
                System.arraycopy(buffer, 0, bytes, offset, read);
                offset += read;
                processedBytes += read;
                // nextReportBytes starts at zero, so the first chunk always reports; reaching the
                // full size also reports.
                if (processedBytes >= nextReportBytes || processedBytes == totalBytes) {
                    reportProgress(progressSink, phase, displayPath, processedBytes, totalBytes);
                    nextReportBytes = processedBytes + PROGRESS_REPORT_BYTES;
                }
            }
        }
        // Closing report for the full size. When the last chunk already reported it, the listener
        // sees that value twice.
        reportProgress(progressSink, phase, displayPath, totalBytes, totalBytes);
        return bytes;
    }

    /**
     * A size mismatch returns at once with no offset and no previews. For example, 10 against 12
     * bytes gives different content but hasDifferenceOffset false.
     */
    private static CompareOutcomeData summarizeOutcome(Path leftPath, Path rightPath, LoadedDocument left, LoadedDocument right,
                                                 Consumer<CompareProgress> progressSink, OperationRuntimeControl runtimeControl) throws IOException {
        if (left.sizeBytes() != right.sizeBytes()) {
            return CompareOutcome.different(BinaryComparison.identical());
        }
        // Sizes are equal here and both sides passed the same limit, so either both arrays are
        // loaded or neither is.
        if (left.bytes() != null && right.bytes() != null) {
            return compareLoadedBytes(left.bytes(), right.bytes());
        }
        return compareStreaming(leftPath, rightPath, left, right, progressSink, runtimeControl);
    }

    /**
     * Scans the arrays for the first unequal byte. If one array is a prefix of the other, the
     * offset is the shorter length. For example, {1,2} against {1,2,3} gives offset 2, left
     * preview "" and right preview "03".
     */
    private static CompareOutcomeData compareLoadedBytes(byte[] leftBytes, byte[] rightBytes) {
        if (leftBytes == null || rightBytes == null) {
            return CompareOutcome.different(BinaryComparison.identical());
        }
        int comparedBytes = Math.min(leftBytes.length, rightBytes.length);
        for (int index = 0; index < comparedBytes; index++) {
            if (leftBytes[index] != rightBytes[index]) {
                return CompareOutcome.different(new BinaryComparison((long) index,
                        previewBytes(leftBytes, index),
                        previewBytes(rightBytes, index)));
            }
        }
        if (leftBytes.length != rightBytes.length) {
            return CompareOutcome.different(new BinaryComparison((long) comparedBytes,
                    previewBytes(leftBytes, comparedBytes),
                    previewBytes(rightBytes, comparedBytes)));
        }
        return CompareOutcome.identical();
    }

    /**
     * Opens both files and reads them in step. readNBytes fills the whole buffer unless end of
     * stream is reached, so both chunks start at the same file offset and a short read only
     * happens at the end.
     */
    private static CompareOutcomeData compareStreaming(Path leftPath, Path rightPath, LoadedDocument left, LoadedDocument right,
                                                 Consumer<CompareProgress> progressSink, OperationRuntimeControl runtimeControl) throws IOException {
        // The larger size is the progress total. Callers reach this only with equal sizes, so both
        // values match.
        long totalBytes = Math.max(left.sizeBytes(), right.sizeBytes());
        long nextReportBytes = 0L;
        String progressDisplayPath = left.displayPath() + " <-> " + right.displayPath();
        byte[] leftBuffer = new byte[READ_BUFFER_SIZE];
        byte[] rightBuffer = new byte[READ_BUFFER_SIZE];
        reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, 0L, totalBytes);
        try (InputStream leftInput = Files.newInputStream(leftPath); InputStream rightInput = Files.newInputStream(rightPath)) {
            long offset = 0L;
            while (true) {
                // Checked once per chunk pair before reading, so cancellation latency is at most
                // one 64 KiB chunk per file.
                checkpoint(runtimeControl);
                int leftRead = leftInput.readNBytes(leftBuffer, 0, leftBuffer.length);
                int rightRead = rightInput.readNBytes(rightBuffer, 0, rightBuffer.length);
                // Both streams are exhausted together with no mismatch, so the files are
                // identical.
                if (leftRead == 0 && rightRead == 0) {
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, totalBytes, totalBytes);
                    return CompareOutcome.identical();
                }
                int comparedBytes = Math.min(leftRead, rightRead);
                for (int index = 0; index < comparedBytes; index++) {
                    if (leftBuffer[index] != rightBuffer[index]) {
                        // Converts the index within the chunk into an absolute file offset. The
                        // previews reopen both files at that offset, because the buffers may hold
                        // fewer than 16 bytes after it.
                        long differenceOffset = offset + index;
                        reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, differenceOffset, totalBytes);
                        return CompareOutcome.different(new BinaryComparison(differenceOffset,
                                previewBytes(leftPath, differenceOffset),
                                previewBytes(rightPath, differenceOffset)));
                    }
                }
                // One stream ended before the other, for example because a file changed size after
                // it was measured; the first missing byte is treated as the difference.
                if (leftRead != rightRead) {
                    long differenceOffset = offset + comparedBytes;
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, differenceOffset, totalBytes);
                    return CompareOutcome.different(new BinaryComparison(differenceOffset,
                            previewBytes(leftPath, differenceOffset),
                            previewBytes(rightPath, differenceOffset)));
                }
                // comparedBytes equals both read counts here, because unequal counts returned
                // above.
                offset += comparedBytes;
                if (offset >= nextReportBytes || offset == totalBytes) {
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, offset, totalBytes);
                    nextReportBytes = offset + PROGRESS_REPORT_BYTES;
                }
            }
        }
    }

    /**
     * Renders up to 16 bytes from offset as upper-case hex separated by spaces, for example bytes
     * 0x0A, 0xFF become "0A FF". An offset at or past the end gives "".
     */
    private static String previewBytes(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || offset >= bytes.length) {
            return "";
        }
        int endExclusive = Math.min(bytes.length, offset + PREVIEW_BYTES);
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes, offset, endExclusive);
    }

    /**
     * Reopens the file and skips to offset before reading up to 16 bytes, so it works for files
     * that were never loaded into memory.
     */
    private static String previewBytes(Path path, long offset) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // A negative offset is treated as the start of the file.
            long remaining = Math.max(0L, offset);
            while (remaining > 0L) {
                long skipped = input.skip(remaining);
                // skip may return zero without being at end of stream. Reading one byte either
                // moves forward or detects the end, which stops the loop from spinning.
                if (skipped <= 0L) {
                    if (input.read() == -1) {
                        return "";
                    }
                    skipped = 1L;
                }
                remaining -= skipped;
            }
            byte[] preview = input.readNBytes(PREVIEW_BYTES);
            if (preview.length == 0) {
                return "";
            }
            return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(preview);
        }
    }

    /**
     * Falls back to the path's own string when no non-blank display name was given, and to "" when
     * the path is null too.
     */
    private static String displayPath(Path path, String displayPath) {
        if (displayPath != null && !displayPath.isBlank()) {
            return displayPath;
        }
        return path == null ? "" : path.toString();
    }

    private static void reportProgress(Consumer<CompareProgress> progressSink, ComparePhase phase, String displayPath,
                                       long processedBytes, long totalBytes) {
        // Null sinks are skipped quietly; counts are clamped to zero before being passed on.
        if (progressSink == null || phase == null) {
            return;
        }
        progressSink.accept(new CompareProgress(phase, displayPath, Math.max(0L, processedBytes), Math.max(0L, totalBytes)));
    }

    /**
     * Adapts a plain supplier into an OperationRuntimeControl. Pausing is not supported:
     * awaitIfPaused only checks cancellation, like checkCancelled.
     */
    private static OperationRuntimeControl runtimeControl(BooleanSupplier cancellationRequested) {
        BooleanSupplier effectiveCancellation = cancellationRequested == null ? () -> false : cancellationRequested;
        return new OperationRuntimeControl() {
            @Override
            public boolean isCancellationRequested() {
                return effectiveCancellation.getAsBoolean();
            }

            @Override
            public void awaitIfPaused() {
                checkCancelledInternal(effectiveCancellation);
            }

            @Override
            public void checkCancelled() {
                checkCancelledInternal(effectiveCancellation);
            }
        };
    }

    /**
     * Turns the unchecked CancellationException into an InterruptedIOException, so callers of the
     * IOException-throwing methods see cancellation as an I/O failure, with the original kept as
     * its cause.
     */
    private static void checkpoint(OperationRuntimeControl runtimeControl) throws InterruptedIOException {
        if (runtimeControl == null) {
            return;
        }
        try {
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
        } catch (CancellationException ex) {
            // A null message from the cancellation becomes "cancelled", so the resulting exception
            // always has a message.
            InterruptedIOException ioException = new InterruptedIOException(ex.getMessage() == null ? "cancelled" : ex.getMessage());
            ioException.initCause(ex);
            throw ioException;
        }
    }

    private static void checkCancelledInternal(BooleanSupplier cancellationRequested) {
        // isInterrupted reads the thread's interrupt flag without clearing it, so other code can
        // still see the interrupt.
        if (Thread.currentThread().isInterrupted() || (cancellationRequested != null && cancellationRequested.getAsBoolean())) {
            throw new CancellationException("cancelled");
        }
    }

    /**
     * With REPORT actions, malformed input throws CharacterCodingException instead of being
     * replaced, which is what lets load class a file as UNSUPPORTED_ENCODING.
     */
    private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Treats CRLF, lone CR and LF all as line breaks and drops the empty piece after a final
     * break. For example, "a\r\nb\n" becomes "a\nb\n", splits into ["a","b",""], and ends as
     * ["a","b"]. Empty text and a lone "\n" both give [""].
     */
    private static List<String> splitLines(String text) {
        if (text == null || text.isEmpty()) {
            return List.of("");
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        String[] split = normalized.split("\n", -1);
        ArrayList<String> lines = new ArrayList<>(List.of(split));
        if (normalized.endsWith("\n") && !lines.isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return List.copyOf(lines);
    }

    /**
     * Any NUL byte marks a file as binary. Otherwise control bytes other than tab, LF, FF and CR
     * are counted, and the file counts as binary only when they exceed 10% of its length. For
     * example, 10 such bytes in 100 give text, and 11 give binary. An empty file is text.
     */
    private static boolean looksBinary(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        int controlCount = 0;
        for (byte value : bytes) {
            int unsigned = value & 0xFF;
            if (unsigned == 0) {
                return true;
            }
            if (unsigned < 0x20 && unsigned != 0x0A && unsigned != 0x0D && unsigned != 0x09 && unsigned != 0x0C) {
                controlCount++;
            }
        }
        return controlCount * 10 > bytes.length;
    }

    /**
     * Walks both line lists in one pass. Equal lines pair up. On a mismatch it looks a few lines
     * ahead on each side and emits one-sided rows until the sides line up again; otherwise it
     * pairs the two lines as DIFFERENT. Line numbers are 1-based, and 0 marks an absent side.
     */
    private static List<Row> align(List<String> leftLines, List<String> rightLines) {
        ArrayList<Row> rows = new ArrayList<>();
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < leftLines.size() && rightIndex < rightLines.size()) {
            String leftLine = leftLines.get(leftIndex);
            String rightLine = rightLines.get(rightIndex);
            if (leftLine.equals(rightLine)) {
                rows.add(new Row(RowKind.EQUAL, leftIndex + 1, leftLine, rightIndex + 1, rightLine));
                leftIndex++;
                rightIndex++;
                continue;
            }
            // skipLeft is how many left lines must be dropped to reach the current right line, and
            // skipRight is the same in the other direction.
            int skipLeft = findMatch(leftLines, leftIndex, rightLine);
            int skipRight = findMatch(rightLines, rightIndex, leftLine);
            // Neither line reappears within the window, so the two are treated as a changed pair
            // and both sides advance.
            if (skipLeft < 0 && skipRight < 0) {
                rows.add(new Row(RowKind.DIFFERENT, leftIndex + 1, leftLine, rightIndex + 1, rightLine));
                leftIndex++;
                rightIndex++;
                continue;
            }
            // Takes the shorter skip, and a tie drops left lines. For example, left [X, A] against
            // right [A] gives skipLeft 1 and skipRight -1, so X becomes LEFT_ONLY and A then pairs
            // as EQUAL.
            if (skipLeft >= 0 && (skipRight < 0 || skipLeft <= skipRight)) {
                for (int offset = 0; offset < skipLeft; offset++) {
                    rows.add(new Row(RowKind.LEFT_ONLY, leftIndex + 1, leftLines.get(leftIndex), 0, ""));
                    leftIndex++;
                }
            } else {
                for (int offset = 0; offset < skipRight; offset++) {
                    rows.add(new Row(RowKind.RIGHT_ONLY, 0, "", rightIndex + 1, rightLines.get(rightIndex)));
                    rightIndex++;
                }
            }
        }
        // Once one list runs out, every remaining line of the other becomes a one-sided row.
        while (leftIndex < leftLines.size()) {
            rows.add(new Row(RowKind.LEFT_ONLY, leftIndex + 1, leftLines.get(leftIndex), 0, ""));
            leftIndex++;
        }
        while (rightIndex < rightLines.size()) {
            rows.add(new Row(RowKind.RIGHT_ONLY, 0, "", rightIndex + 1, rightLines.get(rightIndex)));
            rightIndex++;
        }
        return rows;
    }

    /**
     * Checks offsets 1 through REALIGN_WINDOW and returns the smallest match. Offset 0 is skipped
     * because the current lines are already known to differ, and the end of the list cuts the
     * search short.
     */
    private static int findMatch(List<String> lines, int currentIndex, String target) {
        if (lines == null || target == null) {
            return -1;
        }
        for (int offset = 1; offset <= REALIGN_WINDOW && currentIndex + offset < lines.size(); offset++) {
            if (target.equals(lines.get(currentIndex + offset))) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * TEXT is given only to content that passed the binary check and decoded as UTF-8.
     */
    public enum DocumentKind {
        TEXT,
        BINARY,
        TOO_LARGE,
        UNSUPPORTED_ENCODING
    }

    /**
     * One-sided rows use line number 0 and empty text for the missing side.
     */
    public enum RowKind {
        EQUAL,
        DIFFERENT,
        LEFT_ONLY,
        RIGHT_ONLY
    }

    /**
     * Null path and kind become "" and TEXT, so consumers never see nulls.
     */
    public record CompareFileInfo(String displayPath, long sizeBytes, DocumentKind kind) {
        public CompareFileInfo {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
        }
    }

    /**
     * NONE when either file is too large to load; otherwise it says which viewer the loaded bytes
     * support.
     */
    public enum DetailViewerKind {
        NONE,
        TEXT,
        BINARY
    }

    /**
     * Missing parts get harmless defaults, so a summary built from partial data still answers
     * canOpenDetailedCompare.
     */
    public record CompareSummary(CompareFileInfo left,
                                 CompareFileInfo right,
                                 boolean sameContent,
                                 BinaryComparison binaryComparison,
                                 DetailViewerKind detailViewerKind) {
        public CompareSummary {
            left = left == null ? new CompareFileInfo("", 0L, DocumentKind.TEXT) : left;
            right = right == null ? new CompareFileInfo("", 0L, DocumentKind.TEXT) : right;
            binaryComparison = binaryComparison == null ? BinaryComparison.identical() : binaryComparison;
            detailViewerKind = detailViewerKind == null ? DetailViewerKind.NONE : detailViewerKind;
        }

        public boolean canOpenDetailedCompare() {
            return detailViewerKind != DetailViewerKind.NONE;
        }
    }

    /**
     * Copies the line list into an unmodifiable list, so later changes by the caller cannot reach
     * the document.
     */
    public record CompareDocument(String displayPath, long sizeBytes, DocumentKind kind, List<String> lines) {
        public CompareDocument {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        public boolean textComparable() {
            return kind == DocumentKind.TEXT;
        }
    }

    /**
     * Null kind becomes EQUAL and null texts become "".
     */
    public record Row(RowKind kind, int leftLineNumber, String leftText, int rightLineNumber, String rightText) {
        public Row {
            kind = kind == null ? RowKind.EQUAL : kind;
            leftText = leftText == null ? "" : leftText;
            rightText = rightText == null ? "" : rightText;
        }
    }

    /**
     * differenceCount is clamped to at least zero, and the rows are copied into an unmodifiable
     * list.
     */
    public record CompareResult(CompareDocument left,
                                CompareDocument right,
                                List<Row> rows,
                                int differenceCount,
                                BinaryComparison binaryComparison,
                                boolean sameContent) {
        public CompareResult {
            left = left == null ? new CompareDocument("", 0L, DocumentKind.TEXT, List.of()) : left;
            right = right == null ? new CompareDocument("", 0L, DocumentKind.TEXT, List.of()) : right;
            rows = rows == null ? List.of() : List.copyOf(rows);
            differenceCount = Math.max(0, differenceCount);
            binaryComparison = binaryComparison == null ? BinaryComparison.identical() : binaryComparison;
        }

        public boolean textComparable() {
            return left.textComparable() && right.textComparable();
        }
    }

    /**
     * The offset is boxed so that null can mean "no position known". That covers both identical
     * content and a plain size mismatch, which is why callers should check hasDifferenceOffset.
     */
    public record BinaryComparison(Long firstDifferenceOffset, String leftPreviewHex, String rightPreviewHex) {
        public BinaryComparison {
            leftPreviewHex = leftPreviewHex == null ? "" : leftPreviewHex;
            rightPreviewHex = rightPreviewHex == null ? "" : rightPreviewHex;
        }

        public boolean hasDifferenceOffset() {
            return firstDifferenceOffset != null && firstDifferenceOffset >= 0L;
        }

        public static BinaryComparison identical() {
            return new BinaryComparison(null, "", "");
        }
    }

    /**
     * Tells a progress listener which file is being read, or that both are being streamed
     * together.
     */
    public enum ComparePhase {
        LEFT_INPUT,
        RIGHT_INPUT,
        CONTENT_COMPARE
    }

    /**
     * Defaults and clamping keep every progress event non-null and non-negative.
     */
    public record CompareProgress(ComparePhase phase, String displayPath, long processedBytes, long totalBytes) {
        public CompareProgress {
            phase = phase == null ? ComparePhase.LEFT_INPUT : phase;
            displayPath = displayPath == null ? "" : displayPath;
            processedBytes = Math.max(0L, processedBytes);
            totalBytes = Math.max(0L, totalBytes);
        }
    }

    /**
     * An enum with no constants, used only to hold the two outcome factories.
     */
    private enum CompareOutcome {
        ;

        private static CompareOutcomeData identical() {
            return new CompareOutcomeData(true, BinaryComparison.identical());
        }

        private static CompareOutcomeData different(BinaryComparison binaryComparison) {
            return new CompareOutcomeData(false, binaryComparison);
        }
    }

    private record CompareOutcomeData(boolean sameContent, BinaryComparison binaryComparison) {
    }

    /**
     * bytes is null only for TOO_LARGE. The array is held as given and not copied.
     */
    private record LoadedDocument(String displayPath, long sizeBytes, DocumentKind kind, byte[] bytes, List<String> lines) {
        private LoadedDocument {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        private boolean textComparable() {
            return kind == DocumentKind.TEXT;
        }

        private CompareFileInfo toFileInfo() {
            return new CompareFileInfo(displayPath, sizeBytes, kind);
        }

        private CompareDocument toCompareDocument() {
            return new CompareDocument(displayPath, sizeBytes, kind, lines);
        }
    }

    /**
     * TEXT needs both sides to be text. Any TOO_LARGE side gives NONE. Every other mix, such as
     * TEXT with UNSUPPORTED_ENCODING or with BINARY, opens the binary viewer.
     */
    private static DetailViewerKind detailViewerKind(LoadedDocument left, LoadedDocument right) {
        if (left == null || right == null) {
            return DetailViewerKind.NONE;
        }
        if (left.textComparable() && right.textComparable()) {
            return DetailViewerKind.TEXT;
        }
        if (left.kind() == DocumentKind.TOO_LARGE || right.kind() == DocumentKind.TOO_LARGE) {
            return DetailViewerKind.NONE;
        }
        return DetailViewerKind.BINARY;
    }
}
