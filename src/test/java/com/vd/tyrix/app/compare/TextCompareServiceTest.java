package com.vd.tyrix.app.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextCompareServiceTest {
    @TempDir
    Path root;

    private final TextCompareService service = new TextCompareService();

    @Test
    void textFilesThatDifferInAFewLinesArePairedAndCounted() throws IOException {
        Path left = write("left.txt", "alpha\nbeta\ngamma\ndelta\n");
        Path right = write("right.txt", "alpha\nBETA\ngamma\nnew\ndelta\n");

        TextCompareService.CompareSummary summary = service.summarize(left, "left", right, "right");
        TextCompareService.CompareResult result = service.compare(left, "left", right, "right");

        assertFalse(summary.sameContent());
        assertEquals(TextCompareService.DetailViewerKind.TEXT, summary.detailViewerKind());
        assertEquals(List.of(TextCompareService.RowKind.EQUAL, TextCompareService.RowKind.DIFFERENT,
                        TextCompareService.RowKind.EQUAL, TextCompareService.RowKind.RIGHT_ONLY, TextCompareService.RowKind.EQUAL),
                result.rows().stream().map(TextCompareService.Row::kind).toList());
        assertEquals(2, result.differenceCount());
        assertEquals(new TextCompareService.Row(TextCompareService.RowKind.RIGHT_ONLY, 0, "", 4, "new"), result.rows().get(3));
    }

    @Test
    void identicalFilesAreTheSame() throws IOException {
        Path left = write("a.bin", "same\u0000bytes");
        Path right = write("b.bin", "same\u0000bytes");

        TextCompareService.CompareSummary summary = service.summarize(left, "a", right, "b");

        assertTrue(summary.sameContent());
        assertEquals(TextCompareService.DocumentKind.BINARY, summary.left().kind());
    }

    @Test
    void binaryFilesOfEqualSizeGetTheBinaryViewAndTheFirstDifference() throws IOException {
        Path left = write("a.bin", "abc\u0000defgh");
        Path right = write("b.bin", "abc\u0000deXgh");

        TextCompareService.CompareSummary summary = service.summarize(left, "a", right, "b");

        assertEquals(TextCompareService.DetailViewerKind.BINARY, summary.detailViewerKind());
        assertEquals(6L, summary.binaryComparison().firstDifferenceOffset());
        assertEquals("66 67 68", summary.binaryComparison().leftPreviewHex());
    }

    @Test
    void differingLatin1TextGetsTheBinaryView() throws IOException {
        Path left = Files.write(root.resolve("a.txt"), "caf\u00e9\nalpha\n".getBytes(StandardCharsets.ISO_8859_1));
        Path right = Files.write(root.resolve("b.txt"), "caf\u00e9\nALPHA\n".getBytes(StandardCharsets.ISO_8859_1));

        TextCompareService.CompareSummary summary = service.summarize(left, "a", right, "b");

        assertFalse(summary.sameContent());
        assertEquals(TextCompareService.DocumentKind.UNSUPPORTED_ENCODING, summary.left().kind());
        assertEquals(TextCompareService.DetailViewerKind.BINARY, summary.detailViewerKind());
    }

    @Test
    void cancellingEndsTheCompareWithAnInterruptedIoException() throws IOException {
        Path left = write("a.txt", "one");
        Path right = write("b.txt", "two");

        assertThrows(InterruptedIOException.class,
                () -> service.summarize(left, "a", right, "b", progress -> { }, () -> true));
    }

    private Path write(String name, String text) throws IOException {
        return Files.writeString(root.resolve(name), text);
    }
}
