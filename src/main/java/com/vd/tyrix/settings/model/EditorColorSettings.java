package com.vd.tyrix.settings.model;

import java.awt.Color;

/**
 * Colours of the editor's text area: background, text, caret and selected text background.
 */
public record EditorColorSettings(Color background, Color foreground, Color caret, Color selection) {
    /**
     * Dark colours, the same as the viewers' dark defaults.
     */
    public static EditorColorSettings defaults() {
        return new EditorColorSettings(new Color(0x1E1F22), new Color(0xDFE1E5), new Color(0xDFE1E5),
                new Color(0x214283));
    }
}
