package com.vd.tyrix.operations;

/**
 * How a text conversion writes line endings: as they are, or all as one kind.
 */
public enum LineEndingMode {
    KEEP(null),
    LF("\n"),
    CRLF("\r\n"),
    CR("\r");

    private final String separator;

    LineEndingMode(String separator) {
        this.separator = separator;
    }

    /**
     * Rewrites every CRLF, lone CR and LF in the text as this mode's separator; KEEP and null text
     * return the text unchanged.
     */
    public String apply(String text) {
        if (separator == null || text == null) {
            return text;
        }
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", separator);
    }
}
