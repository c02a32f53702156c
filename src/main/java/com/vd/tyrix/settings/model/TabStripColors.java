package com.vd.tyrix.settings.model;

import java.awt.Color;

/**
 * Colours of a tab strip: its background, the selected tab and the tab text.
 */
public record TabStripColors(Color background, Color selectedBackground, Color foreground) {
    /**
     * Dark colours that match the editor's default colours.
     */
    public static TabStripColors darkDefaults() {
        return new TabStripColors(new Color(0x2B2D30), new Color(0x1E1F22), new Color(0xDFE1E5));
    }
}
