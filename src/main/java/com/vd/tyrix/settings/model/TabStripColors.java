package com.vd.tyrix.settings.model;

import java.awt.Color;

/**
 * Colours of a tab strip: its background, the selected tab and the tab text.
 */
public record TabStripColors(Color background, Color selectedBackground, Color foreground) {
}
