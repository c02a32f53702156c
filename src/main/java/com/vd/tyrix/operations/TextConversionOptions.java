/*
 * Source and target encodings plus line-ending handling for one text conversion.
 */
package com.vd.tyrix.operations;

public record TextConversionOptions(
        TextEncoding sourceEncoding,
        TextEncoding targetEncoding,
        LineEndingMode lineEndingMode
) {
    public TextConversionOptions {
        sourceEncoding = sourceEncoding == null ? TextEncoding.AUTO : sourceEncoding;
        // AUTO has no charset to write with, so an automatic target falls back to UTF-8, as does a
        // null one.
        targetEncoding = targetEncoding == null || targetEncoding.auto() ? TextEncoding.UTF_8 : targetEncoding;
        lineEndingMode = lineEndingMode == null ? LineEndingMode.KEEP : lineEndingMode;
    }

    public static TextConversionOptions defaults() {
        return new TextConversionOptions(TextEncoding.AUTO, TextEncoding.UTF_8, LineEndingMode.KEEP);
    }
}
