/*
 * Lays out two files side by side as 16-byte rows with per-byte difference flags, reading only the
 * range each call needs. readPage limits the requested offset so a page never starts past the last
 * full page, aligns the start down to a row boundary, reads that range from both files and builds
 * the rows. The difference searches scan both files in 64 KiB blocks through channels opened for
 * that call. A byte counts as different when the values differ or when only one file reaches that
 * offset. File sizes are captured once in the constructor, and every read is capped at those
 * lengths.
 */
package com.vd.tyrix.app.compare;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

/**
 * {@link BinaryComparePageSource} backed by {@link SeekableByteChannel}s over two
 * files, so both large and small files take the same paged/seek/difference-
 * navigation path. Only the currently requested page, plus bounded search
 * windows for difference navigation, are read into memory; the rest of either
 * file stays on disk.
 */
public final class SeekableFileBinaryComparePageSource implements BinaryComparePageSource {
    /**
     * Rows and pages are fixed-size, so a full page is 16 * 256 = 4096 bytes.
     */
    public static final int BYTES_PER_ROW = 16;
    public static final int ROWS_PER_PAGE = 256;
    public static final int PAGE_BYTES = BYTES_PER_ROW * ROWS_PER_PAGE;

    /**
     * Block size for the difference searches, which bounds their memory to two 65536-byte arrays.
     */
    private static final int SEARCH_BUFFER_BYTES = 64 * 1024;

    private final Path leftPath;
    private final Path rightPath;
    private final long leftSize;
    private final long rightSize;
    /**
     * Length of the longer file; offsets past the shorter file still get rows and count as
     * differences.
     */
    private final long totalBytes;

    public SeekableFileBinaryComparePageSource(Path leftPath, Path rightPath) throws IOException {
        this.leftPath = leftPath;
        this.rightPath = rightPath;
        this.leftSize = Files.size(leftPath);
        this.rightSize = Files.size(rightPath);
        this.totalBytes = Math.max(leftSize, rightSize);
    }

    @Override
    public BinaryComparePage readPage(long offset) throws IOException {
        // Example with totalBytes 10005: the last request offset is 5909, which aligns down to
        // 5904. A request for 5906 falls between the two, so it is moved to 5909 and the page
        // still reaches byte 10005 rather than stopping short by a partial row.
        long requestedOffset = clampRequestedOffset(offset);
        long alignedLastPageOffset = alignToRow(lastRequestedOffset());
        if (offset >= alignedLastPageOffset && offset <= lastRequestedOffset()) {
            requestedOffset = lastRequestedOffset();
        }
        long startOffset = alignToRow(requestedOffset);
        // The end is measured from requestedOffset, not the aligned start, so a page can hold up
        // to 15 bytes more than PAGE_BYTES (4101 bytes in the example above).
        long logicalEnd = Math.min(totalBytes, requestedOffset + PAGE_BYTES);
        // Each side is read only up to its own length, so the shorter file can give fewer bytes or
        // none for this range.
        int leftBytesToRead = bytesAvailable(leftSize, startOffset, logicalEnd);
        int rightBytesToRead = bytesAvailable(rightSize, startOffset, logicalEnd);
        byte[] leftBytes = readRange(leftPath, startOffset, leftBytesToRead);
        byte[] rightBytes = readRange(rightPath, startOffset, rightBytesToRead);
        List<BinaryComparePage.Row> rows = rows(startOffset, leftBytes, rightBytes);
        long endOffset = Math.max(startOffset, logicalEnd);
        // Alongside the rows and bounds, passes one page before requestedOffset (floored at zero),
        // endOffset, whether requestedOffset is above zero, whether endOffset is short of
        // totalBytes, and both sizes.
        return new BinaryComparePage(
                rows,
                startOffset,
                endOffset,
                Math.max(0L, requestedOffset - PAGE_BYTES),
                endOffset,
                requestedOffset > 0L,
                endOffset < totalBytes,
                leftSize,
                rightSize);
    }

    @Override
    public OptionalLong lastPageOffset() {
        // Reports the aligned start, which is the startOffset that readLastPage produces.
        return OptionalLong.of(alignToRow(lastRequestedOffset()));
    }

    @Override
    public BinaryComparePage readLastPage() throws IOException {
        return readPage(lastRequestedOffset());
    }

    @Override
    public OptionalLong findNextDifference(long offset) throws IOException {
        long effectiveOffset = Math.max(0L, offset);
        // At or past the end of the longer file there is nothing left to compare.
        if (effectiveOffset >= totalBytes) {
            return OptionalLong.empty();
        }
        try (SeekableByteChannel leftChannel = Files.newByteChannel(leftPath, StandardOpenOption.READ);
                SeekableByteChannel rightChannel = Files.newByteChannel(rightPath, StandardOpenOption.READ)) {
            byte[] leftBuffer = new byte[SEARCH_BUFFER_BYTES];
            byte[] rightBuffer = new byte[SEARCH_BUFFER_BYTES];
            // Past the shorter file's end, its readBlock returns fewer bytes, so the first such
            // offset is reported. With an identical 100-byte left file and 120-byte right file,
            // the result is 100.
            for (long cursor = effectiveOffset; cursor < totalBytes; ) {
                int leftRead = readBlock(leftChannel, leftBuffer, cursor, leftSize);
                int rightRead = readBlock(rightChannel, rightBuffer, cursor, rightSize);
                int blockBytes = Math.max(leftRead, rightRead);
                // Both reads returning nothing means neither file has bytes left here, so the scan
                // stops.
                if (blockBytes <= 0) {
                    break;
                }
                for (int index = 0; index < blockBytes; index++) {
                    boolean leftPresent = index < leftRead;
                    boolean rightPresent = index < rightRead;
                    if (!leftPresent || !rightPresent || leftBuffer[index] != rightBuffer[index]) {
                        return OptionalLong.of(cursor + index);
                    }
                }
                cursor += blockBytes;
            }
            return OptionalLong.empty();
        }
    }

    @Override
    public OptionalLong findPreviousDifference(long beforeOffsetExclusive) throws IOException {
        // There is no backward read; the scan runs forward from zero and keeps the last hit, so
        // its cost grows with the limit.
        long limit = Math.min(beforeOffsetExclusive, totalBytes);
        if (limit <= 0L) {
            return OptionalLong.empty();
        }
        try (SeekableByteChannel leftChannel = Files.newByteChannel(leftPath, StandardOpenOption.READ);
                SeekableByteChannel rightChannel = Files.newByteChannel(rightPath, StandardOpenOption.READ)) {
            byte[] leftBuffer = new byte[SEARCH_BUFFER_BYTES];
            byte[] rightBuffer = new byte[SEARCH_BUFFER_BYTES];
            // Null means no difference has been seen yet.
            Long lastDifference = null;
            for (long cursor = 0L; cursor < limit; ) {
                // Capping the block at the limit keeps bytes at or after beforeOffsetExclusive out
                // of the scan.
                int requested = (int) Math.min(SEARCH_BUFFER_BYTES, limit - cursor);
                int leftRead = readBlock(leftChannel, leftBuffer, cursor, leftSize, requested);
                int rightRead = readBlock(rightChannel, rightBuffer, cursor, rightSize, requested);
                int blockBytes = Math.max(leftRead, rightRead);
                if (blockBytes <= 0) {
                    break;
                }
                for (int index = 0; index < blockBytes; index++) {
                    boolean leftPresent = index < leftRead;
                    boolean rightPresent = index < rightRead;
                    if (!leftPresent || !rightPresent || leftBuffer[index] != rightBuffer[index]) {
                        lastDifference = cursor + index;
                    }
                }
                cursor += blockBytes;
            }
            return lastDifference == null ? OptionalLong.empty() : OptionalLong.of(lastDifference);
        }
    }

    @Override
    public void close() {
        // Files are opened per-operation (try-with-resources) rather than held open, so there
        // is nothing to release here.
    }

    /**
     * Rounds down to a multiple of 16, for example 37 to 32. A negative input such as -5 leaves a
     * remainder of -5 and becomes 0.
     */
    private static long alignToRow(long offset) {
        return Math.max(0L, offset - (offset % BYTES_PER_ROW));
    }

    private long clampRequestedOffset(long offset) {
        return Math.max(0L, Math.min(offset, lastRequestedOffset()));
    }

    private long lastRequestedOffset() {
        // Zero when the longer file is smaller than a page, so the whole comparison fits on one
        // page.
        return Math.max(0L, totalBytes - PAGE_BYTES);
    }

    private static int bytesAvailable(long size, long startOffset, long endOffset) {
        // Example: a 5000-byte file read from 4096 to 8192 gives 904 bytes, and a start past the
        // size gives 0. The cast cannot overflow here because readPage ranges are at most a page
        // plus one row.
        return (int) Math.max(0L, Math.min(size, endOffset) - startOffset);
    }

    /**
     * Opens its own channel and loops because a single read may return fewer bytes than requested.
     * If end of file comes first, the returned array is shorter than bytesToRead.
     */
    private static byte[] readRange(Path path, long startOffset, int bytesToRead) throws IOException {
        if (bytesToRead <= 0) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(startOffset);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) {
                    break;
                }
            }
        }
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static int readBlock(SeekableByteChannel channel, byte[] buffer, long startOffset, long size) throws IOException {
        return readBlock(channel, buffer, startOffset, size, buffer.length);
    }

    private static int readBlock(SeekableByteChannel channel, byte[] buffer, long startOffset, long size, int requested)
            throws IOException {
        // Never reads past the size captured at construction, even if the file has since grown.
        if (requested <= 0 || startOffset >= size) {
            return 0;
        }
        int bytesToRead = (int) Math.min(requested, size - startOffset);
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, bytesToRead);
        channel.position(startOffset);
        int totalRead = 0;
        while (byteBuffer.hasRemaining()) {
            int read = channel.read(byteBuffer);
            if (read < 0) {
                break;
            }
            totalRead += read;
        }
        return totalRead;
    }

    /**
     * Every row holds 16 bytes except possibly the last. Its width is the longer of the two
     * slices, and an offset present in only one slice is flagged as different.
     */
    private static List<BinaryComparePage.Row> rows(long startOffset, byte[] leftBytes, byte[] rightBytes) {
        ArrayList<BinaryComparePage.Row> rows = new ArrayList<>();
        int total = Math.max(leftBytes.length, rightBytes.length);
        for (int offset = 0; offset < total; offset += BYTES_PER_ROW) {
            int leftLength = Math.max(0, Math.min(BYTES_PER_ROW, leftBytes.length - offset));
            int rightLength = Math.max(0, Math.min(BYTES_PER_ROW, rightBytes.length - offset));
            int width = Math.max(leftLength, rightLength);
            byte[] leftSlice = slice(leftBytes, offset, leftLength);
            byte[] rightSlice = slice(rightBytes, offset, rightLength);
            boolean[] differences = new boolean[width];
            for (int index = 0; index < width; index++) {
                boolean leftPresent = index < leftLength;
                boolean rightPresent = index < rightLength;
                differences[index] = !leftPresent || !rightPresent || leftSlice[index] != rightSlice[index];
            }
            rows.add(new BinaryComparePage.Row(startOffset + offset, leftSlice, rightSlice, differences));
        }
        return List.copyOf(rows);
    }

    /**
     * The guard matters because offset can lie past the end of a shorter source, and arraycopy
     * rejects such a position even with length zero.
     */
    private static byte[] slice(byte[] source, int offset, int length) {
        byte[] slice = new byte[length];
        if (length > 0) {
            System.arraycopy(source, offset, slice, 0, length);
        }
        return slice;
    }
}
