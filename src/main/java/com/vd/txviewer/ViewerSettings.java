package com.vd.txviewer;

import com.vd.tyrix.settings.model.MarkdownViewerColors;
import com.vd.tyrix.settings.model.ViewerColors;

/**
 * Rendering settings shared by viewer renderers.
 *
 * @param fontFamily font family for text-like renderers
 * @param fontSize font size in points
 * @param textWrap whether text-like renderers start with wrapping enabled
 * @param hexBytesPerRow bytes per hex row when hex mode is active
 * @param pageBytes maximum bytes rendered per source page
 * @param showHexTextColumn whether hex mode shows its ASCII preview column
 * @param showImageMetadata whether image mode starts with metadata panels visible
 * @param audioVolume shared audio playback volume from 0 to 100
 * @param audioAutoNext whether audio playback starts the next playable source when it ends
 * @param audioWrapToFirst whether the final playable source wraps back to the first playable source
 * @param audioSpectrumEnabled whether audio playback shows the spectrum analyzer
 * @param colors configurable viewer colors
 * @param markdownColors configurable Markdown viewer colors
 */
public record ViewerSettings(
        String fontFamily,
        int fontSize,
        boolean textWrap,
        int hexBytesPerRow,
        int pageBytes,
        boolean showHexTextColumn,
        boolean showImageMetadata,
        int audioVolume,
        boolean audioAutoNext,
        boolean audioWrapToFirst,
        boolean audioSpectrumEnabled,
        ViewerColors colors,
        MarkdownViewerColors markdownColors) {
    public static final int DEFAULT_HEX_BYTES_PER_ROW = 16;
    /**
     * 64 * 1024 = 65536 bytes per page.
     */
    public static final int DEFAULT_PAGE_BYTES = 64 * 1024;
    public static final int MIN_AUDIO_VOLUME = 0;
    public static final int MAX_AUDIO_VOLUME = 100;
    public static final int DEFAULT_AUDIO_VOLUME = 100;
    public static final boolean DEFAULT_AUDIO_SPECTRUM_ENABLED = true;

    /**
     * Every constructor and with-method goes through this block. A blank font family becomes
     * "Monospaced" and a zero or negative font size becomes 13. Zero or negative row and page
     * sizes take the defaults, and null colors become the dark defaults. Booleans are kept as
     * given.
     */
    public ViewerSettings {
        fontFamily = fontFamily == null || fontFamily.isBlank() ? "Monospaced" : fontFamily;
        fontSize = fontSize <= 0 ? 13 : fontSize;
        hexBytesPerRow = hexBytesPerRow <= 0 ? DEFAULT_HEX_BYTES_PER_ROW : hexBytesPerRow;
        pageBytes = pageBytes <= 0 ? DEFAULT_PAGE_BYTES : pageBytes;
        // The volume is clamped rather than rejected, so 150 becomes 100 and -5 becomes 0.
        audioVolume = clampAudioVolume(audioVolume);
        colors = colors == null ? ViewerColors.darkDefaults() : colors;
        markdownColors = markdownColors == null ? MarkdownViewerColors.darkDefaults() : markdownColors;
    }

    /** Creates settings with dark-theme viewer and Markdown colors. */
    public ViewerSettings(String fontFamily, int fontSize, boolean textWrap, int hexBytesPerRow, int pageBytes,
                          boolean showHexTextColumn, boolean showImageMetadata, int audioVolume,
                          boolean audioAutoNext, boolean audioWrapToFirst, boolean audioSpectrumEnabled) {
        // Always uses dark defaults for both color sets. Use withColors to change them.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, ViewerColors.darkDefaults(),
                MarkdownViewerColors.darkDefaults());
    }

    /** Creates settings with the audio spectrum enabled. */
    public ViewerSettings(String fontFamily, int fontSize, boolean textWrap, int hexBytesPerRow, int pageBytes,
                          boolean showHexTextColumn, boolean showImageMetadata, int audioVolume,
                          boolean audioAutoNext, boolean audioWrapToFirst) {
        // Spectrum defaults to DEFAULT_AUDIO_SPECTRUM_ENABLED, which is true.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, audioAutoNext, audioWrapToFirst, DEFAULT_AUDIO_SPECTRUM_ENABLED);
    }

    public ViewerSettings(String fontFamily, int fontSize, boolean textWrap, int hexBytesPerRow, int pageBytes,
                          boolean showHexTextColumn) {
        // Image metadata defaults to visible.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, true);
    }

    public ViewerSettings(String fontFamily, int fontSize, boolean textWrap, int hexBytesPerRow, int pageBytes,
                          boolean showHexTextColumn, boolean showImageMetadata) {
        // Volume is 100 and auto-next and wrap-to-first are off. Spectrum ends up enabled through
        // the chained constructor.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata, DEFAULT_AUDIO_VOLUME, false, false);
    }

    public ViewerSettings(String fontFamily, int fontSize, boolean textWrap, int hexBytesPerRow, int pageBytes,
                          boolean showHexTextColumn, boolean showImageMetadata, int audioVolume) {
        // Auto-next and wrap-to-first are off, and spectrum ends up enabled through the chain.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, false, false);
    }

    /** Returns the default viewer settings. */
    public static ViewerSettings defaults() {
        return new ViewerSettings(
                "Monospaced",
                13,
                false,
                DEFAULT_HEX_BYTES_PER_ROW,
                DEFAULT_PAGE_BYTES,
                true,
                true,
                DEFAULT_AUDIO_VOLUME,
                false,
                false,
                DEFAULT_AUDIO_SPECTRUM_ENABLED,
                ViewerColors.darkDefaults(),
                MarkdownViewerColors.darkDefaults());
    }

    /**
     * Limits the volume to 0..100, for example 250 becomes 100.
     */
    public static int clampAudioVolume(int audioVolume) {
        return Math.max(MIN_AUDIO_VOLUME, Math.min(MAX_AUDIO_VOLUME, audioVolume));
    }

    /**
     * Each with-method returns a new instance, so the changed value is normalized again by the
     * canonical constructor.
     */
    public ViewerSettings withAudioVolume(int audioVolume) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    public ViewerSettings withShowImageMetadata(boolean showImageMetadata) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    public ViewerSettings withAudioAutoNext(boolean audioAutoNext) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    public ViewerSettings withAudioWrapToFirst(boolean audioWrapToFirst) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    public ViewerSettings withAudioSpectrumEnabled(boolean audioSpectrumEnabled) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    /**
     * Keeps the current Markdown colors. Null colors fall back to the dark defaults.
     */
    public ViewerSettings withColors(ViewerColors colors) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }

    /**
     * Null for either argument falls back to that set's dark defaults.
     */
    public ViewerSettings withColors(ViewerColors colors, MarkdownViewerColors markdownColors) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn,
                showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors,
                markdownColors);
    }
}
