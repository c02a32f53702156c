/*
 * Draws a stereo LED-style spectrum meter with 2 channels of 40 bands, stored in flat arrays at
 * index channel × 40 + band. updateLevels clamps incoming values to the range 0–1. Bars rise at
 * once and fall by a fixed factor on each call. A peak marker holds for one second and then
 * decays. clear() or an empty update resets everything. paintComponent splits the current width
 * into two equal channel blocks and draws 28 segments per bar, each coloured by the dBFS value at
 * its top, with a "dBFS" label centred between the blocks.
 */
package com.vd.txviewer.audio;

import com.vd.tyrix.settings.model.ViewerColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.UIManager;

final class TxAudioSpectrumPanel extends JComponent {
    static final int CHANNELS = 2;
    static final int FREQUENCY_BANDS = 40;
    static final int TOTAL_BANDS = CHANNELS * FREQUENCY_BANDS;

    private static final int LED_SEGMENTS = 28;
    private static final int GAP = 3;
    private static final int BAR_GAP = 2;
    private static final int CHANNEL_BLOCK_GAP = 42;
    private static final int PREFERRED_WIDTH = 686;
    private static final int PREFERRED_HEIGHT = 119;
    private static final int MINIMUM_WIDTH = 446;
    private static final int MINIMUM_HEIGHT = PREFERRED_HEIGHT;
    private static final int TOP_PADDING = 4;
    private static final int BOTTOM_PADDING = 4;
    /**
     * This factor is applied once per updateLevels call, not per unit of time. A bar falling from
     * 1.0 to silence shows 0.88, then 0.774, then about 0.681.
     */
    private static final float LEVEL_RELEASE_DECAY = 0.88f;
    /**
     * Peaks use the same per-call decay once their hold has expired, so a peak of 1.0 first drops
     * to 0.985.
     */
    private static final float PEAK_DECAY = 0.985f;
    static final int PEAK_HOLD_MILLIS = 1_000;
    private static final long NANOS_PER_MILLI = 1_000_000L;
    /**
     * 1,000 ms × 1,000,000 gives 1,000,000,000 ns, computed in long arithmetic because
     * NANOS_PER_MILLI is a long.
     */
    private static final long PEAK_HOLD_NANOS = PEAK_HOLD_MILLIS * NANOS_PER_MILLI;
    private static final String DBFS_LABEL = "dBFS";
    private static final double RED_LED_MIN_DBFS = -1.0;
    private static final double YELLOW_LED_MIN_DBFS = -18.0;

    /**
     * Indexed channel-major: channel 1, band 5 is index 45.
     */
    private final float[] levels = new float[TOTAL_BANDS];
    private final float[] peaks = new float[TOTAL_BANDS];
    private final long[] peakHoldUntilNanos = new long[TOTAL_BANDS];

    private Color normalLedColor;
    private Color warningLedColor;
    private Color peakLedColor;

    TxAudioSpectrumPanel() {
        this(ViewerColors.darkDefaults());
    }

    TxAudioSpectrumPanel(ViewerColors colors) {
        setOpaque(false);
        setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
        setMinimumSize(new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT));
        applyColors(colors);
    }

    void applyColors(ViewerColors colors) {
        // Null colours fall back to the dark defaults, and each unparsable hex string falls back
        // to the fixed colour given. The results are cached for activeLedColor.
        ViewerColors safeColors = colors == null ? ViewerColors.darkDefaults() : colors;
        normalLedColor = colorFromHex(safeColors.spectrumNormalLedHex(), "#22C55E");
        warningLedColor = colorFromHex(safeColors.spectrumWarningLedHex(), "#FACC15");
        peakLedColor = colorFromHex(safeColors.spectrumPeakLedHex(), "#EF4444");
        repaint();
    }

    // Smallest width from the given one on whose bars leave no more slack than one gap.
    static int alignedWidthAtLeast(int width) {
        // Widths below MINIMUM_WIDTH are raised to it first. Candidates then grow one pixel at a
        // time, and if none of the 165 tried aligns, the next width is returned unchecked.
        // Example: at 452, blocks are 205 px and 3 px bars use 202 px, leaving 3 px of slack,
        // which is more than the 2 px gap. The search climbs to 526, where the 242 px blocks are
        // filled exactly by 4 px bars.
        int candidate = Math.max(MINIMUM_WIDTH, width);
        int maxAttempts = 164;
        for (int attempt = 0; attempt <= maxAttempts; attempt++) {
            if (hasAlignedBars(candidate)) {
                return candidate;
            }
            candidate++;
        }
        return candidate;
    }

    private static boolean hasAlignedBars(int width) {
        SpectrumLayout layout = layoutForWidth(width);
        // The first test rejects layouts where the 1 px minimum bar width pushes the bars past the
        // block.
        return layout.usedBarsWidth <= layout.barsWidth
                && layout.barsWidth - layout.usedBarsWidth <= layout.barGap;
    }

    private static SpectrumLayout layoutForWidth(int width) {
        // Each channel gets half of what remains after the 42 px centre gap. At 686 px that is
        // 322; the gap is 2, the bar width is (322 − 82) / 40 = 6, and 40 × 6 + 41 × 2 = 322 px
        // are used. One gap sits before the first bar and one after the last.
        int blockWidth = Math.max(1, (width - CHANNEL_BLOCK_GAP) / CHANNELS);
        int barsWidth = Math.max(1, blockWidth);
        int barGap = barGapForWidth(barsWidth);
        int barWidth = Math.max(1, (barsWidth - ((FREQUENCY_BANDS + 1) * barGap)) / FREQUENCY_BANDS);
        int usedBarsWidth = FREQUENCY_BANDS * barWidth + (FREQUENCY_BANDS + 1) * barGap;
        return new SpectrumLayout(blockWidth, barsWidth, barGap, barWidth, usedBarsWidth);
    }

    private record SpectrumLayout(int blockWidth, int barsWidth, int barGap, int barWidth, int usedBarsWidth) {
    }

    void updateLevels(float[] sourceLevels) {
        updateLevels(sourceLevels, System.nanoTime());
    }

    void updateLevels(float[] sourceLevels, long updateNanos) {
        // Null or empty input resets levels, peaks and hold times, as clear() does.
        if (sourceLevels == null || sourceLevels.length == 0) {
            Arrays.fill(levels, 0f);
            Arrays.fill(peaks, 0f);
            Arrays.fill(peakHoldUntilNanos, 0L);
            repaint();
            return;
        }

        for (int index = 0; index < TOTAL_BANDS; index++) {
            // A shorter array repeats its last value for the remaining bands, so a one-element
            // array drives all 80 bands. Values beyond the 80th are ignored.
            float source = sourceLevels[Math.min(index, sourceLevels.length - 1)];
            float level = Math.max(0f, Math.min(1f, source));
            // A higher input replaces the bar at once, while a lower one only pulls it down by the
            // release factor.
            levels[index] = Math.max(level, levels[index] * LEVEL_RELEASE_DECAY);
            peaks[index] = updatePeak(index, level, updateNanos);
        }
        repaint();
    }

    private float updatePeak(int index, float level, long updateNanos) {
        float peak = peaks[index];
        // Matching or exceeding the peak restarts the one-second hold. While the hold lasts the
        // peak stays put; afterwards it decays but never below the current level. Example: a peak
        // of 1.0 set at t, followed by level 0.2, is still 1.0 at t+0.5 s and 0.985 at t+1.2 s.
        if (level >= peak) {
            peakHoldUntilNanos[index] = updateNanos + PEAK_HOLD_NANOS;
            return level;
        }
        if (updateNanos <= peakHoldUntilNanos[index]) {
            return peak;
        }
        return Math.max(level, peak * PEAK_DECAY);
    }

    float levelAt(int channel, int band) {
        if (channel < 0 || channel >= CHANNELS || band < 0 || band >= FREQUENCY_BANDS) {
            throw new IllegalArgumentException("Spectrum band is out of range.");
        }
        return levels[(channel * FREQUENCY_BANDS) + band];
    }

    float peakAt(int channel, int band) {
        if (channel < 0 || channel >= CHANNELS || band < 0 || band >= FREQUENCY_BANDS) {
            throw new IllegalArgumentException("Spectrum band is out of range.");
        }
        return peaks[(channel * FREQUENCY_BANDS) + band];
    }

    void clear() {
        Arrays.fill(levels, 0f);
        Arrays.fill(peaks, 0f);
        Arrays.fill(peakHoldUntilNanos, 0L);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Hints, fonts and colours are set on a copy so they never reach the caller's Graphics.
        // The copy is disposed even if painting throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paintSpectrum(g);
        } finally {
            g.dispose();
        }
    }

    private void paintSpectrum(Graphics2D g) {
        int width = getWidth();
        int height = getHeight();
        // At the preferred height of 119: the area is 111, the segment gap is max(1, 111/104) = 1,
        // the segment height is (111 − 27) / 28 = 3, and bottomY is 4 + 84 + 27 = 115. By
        // construction topY equals TOP_PADDING.
        int spectrumHeight = Math.max(1, height - TOP_PADDING - BOTTOM_PADDING);
        SpectrumLayout layout = layoutForWidth(width);
        // Centres the bars when a block is wider than its bars, and is zero at aligned widths. At
        // 686 px the second block starts at 322 + 42 = 364.
        int blockInset = Math.max(0, (layout.blockWidth - layout.usedBarsWidth) / 2);
        int segmentGap = Math.max(1, spectrumHeight / 104);
        int segmentHeight = Math.max(2, (spectrumHeight - ((LED_SEGMENTS - 1) * segmentGap)) / LED_SEGMENTS);
        int bottomY = TOP_PADDING + (LED_SEGMENTS * segmentHeight) + ((LED_SEGMENTS - 1) * segmentGap);
        int topY = bottomY - (LED_SEGMENTS * segmentHeight) - ((LED_SEGMENTS - 1) * segmentGap);

        paintDbfsLabel(g, width, topY, bottomY);
        paintChannelBlock(g, 0, blockInset, bottomY, layout.barWidth, layout.barGap, segmentHeight, segmentGap);
        paintChannelBlock(g, 1, layout.blockWidth + CHANNEL_BLOCK_GAP + blockInset,
                bottomY, layout.barWidth, layout.barGap, segmentHeight, segmentGap);
    }

    private static int barGapForWidth(int barsWidth) {
        int neededForPreferredGap = 162;
        return barsWidth >= neededForPreferredGap ? BAR_GAP : 1;
    }

    private void paintChannelBlock(Graphics2D g, int channel, int xOffset, int bottomY,
                                   int barWidth, int barGap,
                                   int segmentHeight, int segmentGap) {
        for (int band = 0; band < FREQUENCY_BANDS; band++) {
            // Each bar follows one gap. At 686 px, band 0 starts at x 2 and band 39 at 2 + 39 × 8
            // = 314.
            int x = xOffset + barGap + band * (barWidth + barGap);
            paintChannelBar(g, x, bottomY, barWidth, segmentHeight,
                    segmentGap, levelAt(channel, band), peakAt(channel, band));
        }
    }

    private void paintChannelBar(Graphics2D g, int x, int bottomY, int barWidth,
                                 int segmentHeight, int segmentGap, float level,
                                 float peak) {
        // Segments stack upward from bottomY. A level of 0.5 lights round(14.0) = 14 segments.
        // Unlit segments are still drawn, in a dimmed version of their colour.
        int activeSegments = Math.round(Math.max(0f, Math.min(1f, level)) * LED_SEGMENTS);
        for (int segment = 0; segment < LED_SEGMENTS; segment++) {
            int y = bottomY - ((segment + 1) * segmentHeight) - (segment * segmentGap);
            boolean active = segment < activeSegments;
            g.setColor(active ? activeLedColor(segment) : inactiveLedColor(segment));
            g.fillRect(x, y, barWidth, segmentHeight);
        }
        paintPeakMarker(g, x, bottomY, barWidth, segmentHeight, segmentGap, peak);
    }

    private void paintPeakMarker(Graphics2D g, int x, int bottomY, int barWidth,
                                 int segmentHeight, int segmentGap, float peak) {
        float level = Math.max(0f, Math.min(1f, peak));
        // Peaks at or below 0.02 draw no marker. Otherwise the marker marks the segment holding
        // the peak: 0.5 gives ceil(14) − 1 = 13, the top lit segment, and 0.51 gives 14, one above
        // it.
        if (level <= 0.02f) {
            return;
        }
        int segment = Math.max(0, Math.min(LED_SEGMENTS - 1,
                (int) Math.ceil(level * LED_SEGMENTS) - 1));
        int y = bottomY - ((segment + 1) * segmentHeight) - (segment * segmentGap);
        g.setColor(activeLedColor(segment));
        g.fillRect(x, y, barWidth, segmentHeight);
    }

    private void paintDbfsLabel(Graphics2D g, int width, int topY, int bottomY) {
        Font originalFont = g.getFont();
        // The label font is two points smaller but at least 9. The text is centred on width / 2
        // and vertically between topY and bottomY. At 686 px its centre, 343, falls in the channel
        // gap between 322 and 364.
        Font labelFont = originalFont.deriveFont(Math.max(9f, originalFont.getSize2D() - 2f));
        g.setFont(labelFont);
        g.setColor(unitLabelColor());
        FontMetrics metrics = g.getFontMetrics();
        int x = Math.max(GAP, (width - metrics.stringWidth(DBFS_LABEL)) / 2);
        int textHeight = metrics.getAscent() + metrics.getDescent();
        int baseline = topY + Math.max(0, (bottomY - topY - textHeight) / 2) + metrics.getAscent();
        g.drawString(DBFS_LABEL, x, baseline);
        g.setFont(originalFont);
    }

    static Color activeLedColorForDb(double dbfs) {
        return activeLedColorForDb(dbfs, ViewerColors.darkDefaults());
    }

    /**
     * Uses the same thresholds as activeLedColor but decodes from the given colours on every call
     * instead of using the cached fields.
     */
    static Color activeLedColorForDb(double dbfs, ViewerColors colors) {
        ViewerColors safeColors = colors == null ? ViewerColors.darkDefaults() : colors;
        if (dbfs >= RED_LED_MIN_DBFS) {
            return colorFromHex(safeColors.spectrumPeakLedHex(), "#EF4444");
        }
        if (dbfs >= YELLOW_LED_MIN_DBFS) {
            return colorFromHex(safeColors.spectrumWarningLedHex(), "#FACC15");
        }
        return colorFromHex(safeColors.spectrumNormalLedHex(), "#22C55E");
    }

    private Color activeLedColor(int segment) {
        double dbfs = dbfsAtSegmentTop(segment);
        // Segment tops step by 2.5 dB, from −67.5 at segment 0 to 0 at segment 27. Only segment 27
        // reaches red. Segments 20–26 (−17.5 to −2.5) are yellow, and segments 0–19 are green.
        if (dbfs >= RED_LED_MIN_DBFS) {
            return peakLedColor;
        }
        if (dbfs >= YELLOW_LED_MIN_DBFS) {
            return warningLedColor;
        }
        return normalLedColor;
    }

    // Segments span -70 dBFS up to 0 dBFS in equal steps.
    private static double dbfsAtSegmentTop(int segment) {
        int clampedSegment = Math.max(0, Math.min(LED_SEGMENTS - 1, segment));
        return -70.0 + ((clampedSegment + 1)
                * 70 / (double) LED_SEGMENTS);
    }

    private Color inactiveLedColor(int segment) {
        // The result is 8 % LED colour and 92 % background.
        return blend(activeLedColor(segment), backgroundColor(), 0.08f);
    }

    private static Color colorFromHex(String hex, String fallbackHex) {
        try {
            // Color.decode throws on malformed or null strings; both cases are caught, so the
            // fallback hex is used.
            return Color.decode(hex);
        } catch (RuntimeException ex) {
            return Color.decode(fallbackHex);
        }
    }

    private Color backgroundColor() {
        // The panel is not opaque, so dim LEDs blend toward the parent's background. UI defaults,
        // the panel's own background and a fixed dark colour are tried in turn.
        Color color = getParent() == null ? null : getParent().getBackground();
        if (color == null) {
            color = UIManager.getColor("Panel.background");
        }
        if (color == null) {
            color = UIManager.getColor("TextArea.background");
        }
        if (color == null) {
            color = getBackground();
        }
        return color == null ? new Color(0x111827) : color;
    }

    private Color labelColor() {
        Color color = UIManager.getColor("Label.disabledForeground");
        return color == null ? blend(getForeground(), backgroundColor(), 0.56f) : color;
    }

    private Color unitLabelColor() {
        // The unit label is 58 % of the label colour and 42 % of the background.
        return blend(labelColor(), backgroundColor(), 0.58f);
    }

    private static Color blend(Color left, Color right, float leftWeight) {
        // Null colours become white on the left and black on the right, the weight is clamped, and
        // alpha is blended as well. For example, red (255,0,0) with black at 0.08 gives (20,0,0)
        // at full alpha.
        Color safeLeft = left == null ? Color.WHITE : left;
        Color safeRight = right == null ? Color.BLACK : right;
        float weight = Math.max(0f, Math.min(1f, leftWeight));
        float rightWeight = 1f - weight;
        return new Color(
                Math.round(safeLeft.getRed() * weight + safeRight.getRed() * rightWeight),
                Math.round(safeLeft.getGreen() * weight + safeRight.getGreen() * rightWeight),
                Math.round(safeLeft.getBlue() * weight + safeRight.getBlue() * rightWeight),
                Math.round(safeLeft.getAlpha() * weight + safeRight.getAlpha() * rightWeight));
    }

}
