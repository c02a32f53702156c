package com.vd.tyrix.settings.model;

/**
 * Colours of the viewers as "#RRGGBB" texts: text and hex content, and the spectrum analyzer LEDs.
 */
public record ViewerColors(String backgroundHex, String foregroundHex, String spectrumNormalLedHex,
                           String spectrumWarningLedHex, String spectrumPeakLedHex) {
    public static ViewerColors darkDefaults() {
        return new ViewerColors("#1E1F22", "#DFE1E5", "#22C55E", "#FACC15", "#EF4444");
    }
}
