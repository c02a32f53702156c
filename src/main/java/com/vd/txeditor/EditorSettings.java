package com.vd.txeditor;

/**
 * How the text editor shows text: the monospaced font size in points, the tab width in columns
 * and whether long lines wrap.
 */
public record EditorSettings(int fontSize, int tabSize, boolean lineWrap) {
    public static EditorSettings defaults() {
        return new EditorSettings(13, 4, false);
    }
}
