/*
 * Writes two files into a temporary folder and checks SeekableFileBinaryComparePageSource in two
 * ways. One test steps forward and back between differing offsets; the other pages both files as
 * rows of 16 bytes with a difference flag for each byte. The second test also shows that bytes
 * beyond the end of the shorter file count as differences.
 */
package com.vd.tyrix.app.compare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeekableFileBinaryComparePageSourceTest {
    @TempDir
    Path root;

    @Test
    void nextAndPreviousDifferenceMoveBetweenDifferencesInASmallFile() throws IOException {
        byte[] left = new byte[1000];
        byte[] right = new byte[1000];
        right[5] = 1;
        right[300] = 1;
        right[900] = 1;
        SeekableFileBinaryComparePageSource source = source(left, right);

        assertEquals(OptionalLong.of(5L), source.findNextDifference(0L));
        // Each search starts one past the previous hit, walking through 5, 300 and 900 and then
        // finding nothing.
        assertEquals(OptionalLong.of(300L), source.findNextDifference(6L));
        assertEquals(OptionalLong.of(900L), source.findNextDifference(301L));
        assertEquals(OptionalLong.empty(), source.findNextDifference(901L));
        // Searching back from 900 skips 900 itself and returns 300; nothing lies before 5.
        assertEquals(OptionalLong.of(300L), source.findPreviousDifference(900L));
        assertEquals(OptionalLong.empty(), source.findPreviousDifference(5L));
    }

    @Test
    void pagesFlagTheDifferingBytesAndTheTailOfTheLongerFile() throws IOException {
        byte[] left = new byte[5000];
        byte[] right = new byte[5002];
        right[17] = 9;
        SeekableFileBinaryComparePageSource source = source(left, right);

        BinaryComparePage first = source.readPage(0L);
        boolean[] secondRow = new boolean[16];
        secondRow[1] = true;
        // Offset 17 falls in row 1 (bytes 16 to 31), at column 1.
        assertArrayEquals(secondRow, first.rows().get(1).differences());
        // 256 rows of 16 bytes make a 4096-byte page, which is shorter than the 5002-byte file, so
        // a next page exists.
        assertEquals(256, first.rows().size());
        assertTrue(first.hasNext());
        assertFalse(first.hasPrevious());

        BinaryComparePage last = source.readLastPage();
        assertEquals(5002L, last.endOffset());
        assertFalse(last.hasNext());
        BinaryComparePage.Row tail = last.rows().get(last.rows().size() - 1);
        // 4992 is 312 * 16. From there the left file has 8 bytes left and the right file has 10.
        assertEquals(4992L, tail.offset());
        assertEquals(8, tail.leftBytes().length);
        assertEquals(10, tail.rightBytes().length);
        // Column 9 exists only on the right side, and it is flagged even though that byte is zero.
        assertTrue(tail.differences()[9]);
        // From offset 18 on the files agree until the left file ends at 5000.
        assertEquals(OptionalLong.of(5000L), source.findNextDifference(18L));
    }

    private SeekableFileBinaryComparePageSource source(byte[] left, byte[] right) throws IOException {
        return new SeekableFileBinaryComparePageSource(Files.write(root.resolve("left"), left),
                Files.write(root.resolve("right"), right));
    }
}
