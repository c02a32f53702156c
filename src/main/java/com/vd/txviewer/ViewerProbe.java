package com.vd.txviewer;

import java.nio.charset.Charset;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

/**
 * Content-inspection result produced before selecting a renderer.
 *
 * @param sourceKind normalized source kind
 * @param displayName source display name
 * @param displayPath source display path
 * @param size source size metadata, when known
 * @param extension lowercase source extension without the leading dot when one is present
 * @param sample initial bytes sampled for renderer selection
 * @param detectedType small built-in media type detected from magic bytes or file structure
 * @param likelyText whether the sample can be decoded as known text
 * @param likelyBinary whether the sample appears unsuitable for text rendering
 * @param likelyImage whether the sample appears to contain an image media type
 * @param detectedCharsetName detected charset name when text is supported
 * @param detectedCharsetDisplayName detection status shown by text viewers when charset detection was attempted
 * @param hints renderer-selection hints
 */
public record ViewerProbe(
        ViewerSourceKind sourceKind,
        String displayName,
        String displayPath,
        OptionalLong size,
        String extension,
        byte[] sample,
        String detectedType,
        boolean likelyText,
        boolean likelyBinary,
        boolean likelyImage,
        String detectedCharsetName,
        String detectedCharsetDisplayName,
        Set<String> hints) {
    /**
     * Shorter form for callers that did no charset detection. Both charset fields become "", so
     * detectedCharset() is empty.
     */
    public ViewerProbe(ViewerSourceKind sourceKind, String displayName, String displayPath, OptionalLong size,
                       String extension, byte[] sample, String detectedType, boolean likelyText,
                       boolean likelyBinary, boolean likelyImage, Set<String> hints) {
        this(sourceKind, displayName, displayPath, size, extension, sample, detectedType, likelyText,
                likelyBinary, likelyImage, "", "", hints);
    }

    public ViewerProbe {
        // Missing values are normalized so no accessor returns null. A null kind counts as
        // MESSAGE, strings become "", and size becomes empty.
        sourceKind = sourceKind == null ? ViewerSourceKind.MESSAGE : sourceKind;
        displayName = displayName == null ? "" : displayName;
        displayPath = displayPath == null ? "" : displayPath;
        size = size == null ? OptionalLong.empty() : size;
        extension = extension == null ? "" : extension;
        // The sample is copied here and again in sample(), so neither the caller's array nor a
        // returned array can change the probe's bytes.
        sample = sample == null ? new byte[0] : sample.clone();
        detectedType = detectedType == null ? "" : detectedType;
        detectedCharsetName = detectedCharsetName == null ? "" : detectedCharsetName;
        detectedCharsetDisplayName = detectedCharsetDisplayName == null ? "" : detectedCharsetDisplayName;
        // Set.copyOf keeps an unmodifiable snapshot and rejects null elements.
        hints = hints == null ? Set.of() : Set.copyOf(hints);
    }

    /** Defensive copy of the sampled source bytes. */
    @Override
    public byte[] sample() {
        return sample.clone();
    }

    /** Charset object for {@link #detectedCharsetName()}, when text support was detected. */
    public Optional<Charset> detectedCharset() {
        // A blank name means no text charset was detected.
        if (detectedCharsetName.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(Charset.forName(detectedCharsetName));
    }

    /** User-facing charset/status text for text viewers. */
    public String effectiveDetectedCharsetDisplayName() {
        // Falls back to the plain charset name, which is itself "" when nothing was detected.
        if (!detectedCharsetDisplayName.isBlank()) {
            return detectedCharsetDisplayName;
        }
        return detectedCharsetName;
    }
}
