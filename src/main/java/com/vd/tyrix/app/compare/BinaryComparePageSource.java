package com.vd.tyrix.app.compare;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * Pages of a side-by-side byte compare of two inputs, and the search for differing bytes between
 * them. Offsets count bytes from the start of both inputs.
 */
public interface BinaryComparePageSource extends AutoCloseable {
    /**
     * The page that holds the offset; offsets outside the inputs give the nearest page.
     */
    BinaryComparePage readPage(long offset) throws IOException;

    /**
     * Where the last page starts, or empty when the source does not know it.
     */
    OptionalLong lastPageOffset();

    BinaryComparePage readLastPage() throws IOException;

    /**
     * The first differing offset at or after the given one, or empty when there is none.
     */
    OptionalLong findNextDifference(long offset) throws IOException;

    /**
     * The last differing offset before the given one, or empty when there is none.
     */
    OptionalLong findPreviousDifference(long beforeOffsetExclusive) throws IOException;

    @Override
    void close();
}
