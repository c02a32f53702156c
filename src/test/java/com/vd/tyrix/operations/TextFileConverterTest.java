/*
 * Checks that TextFileConverter.convert re-encodes bytes and rewrites line endings from a
 * TextConversionOptions. It guesses the source encoding when AUTO is given and reports whether
 * anything changed. It throws IOException when the bytes do not fit the chosen source encoding. It
 * also checks that only writable charsets are offered as targets.
 */
package com.vd.tyrix.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TextFileConverterTest {
    /**
     * AUTO makes convert detect the source encoding, which is reported back through
     * detectedSourceEncoding.
     */
    private static final TextConversionOptions TO_UTF8_LF =
            new TextConversionOptions(TextEncoding.AUTO, TextEncoding.UTF_8, LineEndingMode.LF);

    @Test
    void windows1252WithCrlfBecomesUtf8WithLfAndThenStaysUnchanged() throws IOException {
        // The accented letters and the euro sign give the detector windows-1252-only bytes, and
        // the CRLF endings must become LF.
        byte[] source = "Café crème\r\nnaïve €5\r\n".getBytes(Charset.forName("windows-1252"));

        TextFileConverter.ConversionResult converted = TextFileConverter.convert(source, TO_UTF8_LF);

        assertTrue(converted.changed());
        assertEquals(TextEncoding.WINDOWS_1252, converted.detectedSourceEncoding());
        assertArrayEquals("Café crème\nnaïve €5\n".getBytes(StandardCharsets.UTF_8), converted.bytes());
        // Converting the output again changes nothing, so a second run leaves the bytes as they
        // are.
        TextFileConverter.ConversionResult again = TextFileConverter.convert(converted.bytes(), TO_UTF8_LF);
        assertFalse(again.changed());
        assertArrayEquals(converted.bytes(), again.bytes());
    }

    @Test
    void aUtf8BomSourceIsReadWithoutItsMarkAndWrittenWithCrlf() throws IOException {
        // The BOM is dropped, and the LF, the lone CR and the missing final ending are handled.
        // Each existing ending becomes CRLF, and the last line stays without one.
        byte[] source = "\uFEFFa\nb\rc".getBytes(StandardCharsets.UTF_8);

        TextFileConverter.ConversionResult converted = TextFileConverter.convert(source,
                new TextConversionOptions(TextEncoding.AUTO, TextEncoding.UTF_16_LE, LineEndingMode.CRLF));

        // The expected bytes come from Java's UTF-16LE encoder, which writes no byte order mark.
        assertArrayEquals("a\r\nb\r\nc".getBytes(StandardCharsets.UTF_16LE), converted.bytes());
    }

    @Test
    void bytesThatAreNotTheChosenSourceEncodingFailTheConversion() {
        // The single windows-1252 byte for é is not valid UTF-8, so naming UTF_8 as the source
        // makes convert throw.
        byte[] source = "Café".getBytes(Charset.forName("windows-1252"));

        assertThrows(IOException.class, () -> TextFileConverter.convert(source,
                new TextConversionOptions(TextEncoding.UTF_8, TextEncoding.UTF_8, LineEndingMode.KEEP)));
    }

    @Test
    void targetsOfferOnlyCharsetsThatCanBeWritten() {
        // Every offered target charset must be able to encode.
        assertTrue(Arrays.stream(TextEncoding.targetValues()).allMatch(encoding -> encoding.charset().canEncode()));
    }
}
