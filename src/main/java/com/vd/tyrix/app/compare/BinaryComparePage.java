package com.vd.tyrix.app.compare;

import java.util.List;

/**
 * One page of a byte compare: its rows, the byte range it covers, where the pages before and after
 * it start, and the sizes of both inputs.
 */
public record BinaryComparePage(
        List<Row> rows,
        long startOffset,
        long endOffset,
        long previousPageOffset,
        long nextPageOffset,
        boolean hasPrevious,
        boolean hasNext,
        long leftSize,
        long rightSize
) {
    /**
     * The bytes of both sides at one offset. A side that has ended is shorter or empty;
     * differences has one flag per position of the longer side.
     */
    public record Row(long offset, byte[] leftBytes, byte[] rightBytes, boolean[] differences) {
    }
}
