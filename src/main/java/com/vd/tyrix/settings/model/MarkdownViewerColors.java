/*
 * Holds the five colours of rendered Markdown, each a "#RRGGBB" text, and offers one dark set of
 * defaults.
 */
package com.vd.tyrix.settings.model;

/** Colours of rendered Markdown as "#RRGGBB" texts. */
public record MarkdownViewerColors(String backgroundHex, String textHex, String headingHex, String linkHex,
                                   String codeBackgroundHex) {
    public static MarkdownViewerColors darkDefaults() {
        return new MarkdownViewerColors("#1E1F22", "#DFE1E5", "#8AB4F8", "#6CB6FF", "#2B2D30");
    }
}
