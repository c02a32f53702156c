/*
 * Builds a ViewerProbe from a source by reading a bounded byte sample and classifying it. The
 * checks run in a fixed order: magic bytes, an ISO container scan, audio and tracker signatures,
 * and then extension lookups in fixed tables and in the installed ImageIO readers. probe drives
 * the path: it reads the sample only for FILE sources, derives the extension from the display name
 * and picks the media type. It then asks TextCharsetDetector for a charset unless the type is
 * audio or OLE storage, and derives the image, text and binary flags from those two results. The
 * only instance state is the sample limit fixed at construction, so one service can probe many
 * sources.
 */
package com.vd.txviewer;

import com.vd.txtext.TextCharsetDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** Inspects content bytes and builds a {@link ViewerProbe}. */
public final class ViewerProbeService {
    /**
     * 16 * 1024 = 16384 bytes. The sample also bounds how far signature checks can look, and the
     * MOD tag at offset 1080 is within reach at this default.
     */
    public static final int DEFAULT_SAMPLE_BYTES = 16 * 1024;

    /**
     * Zero is accepted and means no bytes are read, so every FILE probe then gets an empty sample.
     */
    private final int sampleBytes;

    /** Creates a probe service that samples up to {@value #DEFAULT_SAMPLE_BYTES} bytes. */
    public ViewerProbeService() {
        this(DEFAULT_SAMPLE_BYTES);
    }

    /**
     * Creates a probe service that samples up to the supplied number of bytes.
     *
     * @param sampleBytes maximum bytes to sample
     */
    public ViewerProbeService(int sampleBytes) {
        // Rejecting negatives here keeps readNBytes from ever receiving a negative length.
        if (sampleBytes < 0) {
            throw new IllegalArgumentException("sampleBytes must not be negative");
        }
        this.sampleBytes = sampleBytes;
    }

    /**
     * Inspects the supplied source without retaining the opened stream.
     *
     * @param source viewer source to inspect
     * @return probe containing metadata, bounded sample, and renderer hints
     * @throws IOException if the source content cannot be opened or read
     */
    public ViewerProbe probe(ViewerSource source) throws IOException {
        if (source == null) {
            throw new IOException("Viewer source is missing.");
        }
        // A null kind is treated as MESSAGE. Non-file kinds never open a stream, so their sample
        // stays empty and any detected type can come from the extension alone.
        ViewerSourceKind kind = source.kind() == null ? ViewerSourceKind.MESSAGE : source.kind();
        byte[] sample = kind == ViewerSourceKind.FILE ? readSample(source) : new byte[0];
        String extension = extensionOf(source.displayName());
        String detectedType = detectType(sample, extension);
        boolean image = detectedType.startsWith("image/");
        boolean audio = detectedType.startsWith("audio/");
        // Only OLE storage counts as known binary. For it and for audio the charset detector is
        // skipped, so such files never report text.
        boolean knownBinary = isKnownBinaryType(detectedType);
        TextCharsetDetector.Detection detected = kind == ViewerSourceKind.FILE
                && !audio
                && !knownBinary
                ? TextCharsetDetector.detectDetailed(sample, extension)
                : null;
        Charset detectedCharset = detected == null ? null : detected.charset();
        // Text means the detector returned a charset. The detector's display name is still passed
        // whenever detection ran, even if no charset was found.
        boolean text = detectedCharset != null;
        // Binary is only ever set for FILE sources. An empty file named photo.png is binary,
        // because the extension alone made it an image and isLikelyBinary treats an empty image
        // sample as binary.
        boolean binary = kind == ViewerSourceKind.FILE && (knownBinary || isLikelyBinary(sample, image, audio, text));
        // Hints are always passed empty from here.
        return new ViewerProbe(
                kind,
                source.displayName(),
                source.displayPath(),
                source.size(),
                extension,
                sample,
                detectedType,
                text,
                binary,
                image,
                detectedCharset == null ? "" : detectedCharset.name(),
                detected == null ? "" : detected.displayName(),
                Set.of());
    }

    /**
     * The stream is not opened when the limit is zero, which also avoids the default openInput's
     * UnsupportedOperationException. Otherwise readNBytes returns up to sampleBytes bytes, fewer
     * for short sources, and the stream is closed before probe continues.
     */
    private byte[] readSample(ViewerSource source) throws IOException {
        if (sampleBytes == 0) {
            return new byte[0];
        }
        try (InputStream input = source.openInput()) {
            return input.readNBytes(sampleBytes);
        }
    }

    /**
     * Only the last path segment is used, with either slash style. "C:\\x\\Photo.JPG" gives "jpg",
     * while ".bashrc" (dot at index 0), "file." (trailing dot) and "dir.d/readme" (no dot in the
     * name) all give "".
     */
    static String extensionOf(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = slash >= 0 ? fileName.substring(slash + 1) : fileName;
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Order decides the result. Magic bytes beat any extension, the image and container checks run
     * before audio, and the extension-based image guess comes last. "BM" is a BMP only when the
     * header size after the file header (bytes 14-17) is below 256, so text starting with "BM" stays
     * text.
     */
    private static String detectType(byte[] sample, String extension) {
        if (startsWith(sample, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) {
            return "image/png";
        }
        if (startsWith(sample, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (startsWith(sample, 0x47, 0x49, 0x46, 0x38)) {
            return "image/gif";
        }
        if (startsWith(sample, 0x42, 0x4D) && sample.length > 17
                && sample[15] == 0 && sample[16] == 0 && sample[17] == 0) {
            return "image/bmp";
        }
        // The two prefixes are the little-endian and big-endian TIFF byte-order markers.
        if (startsWith(sample, 0x49, 0x49, 0x2A, 0x00) || startsWith(sample, 0x4D, 0x4D, 0x00, 0x2A)) {
            return "image/tiff";
        }
        // This runs before the PDF and audio checks, so an ftyp file listing an avif brand is
        // reported as an image rather than reaching the m4a/m4b extension lookup.
        String isoImageType = detectIsoImageType(sample);
        if (!isoImageType.isBlank()) {
            return isoImageType;
        }
        if (startsWith(sample, 0x25, 0x50, 0x44, 0x46, 0x2D)) {
            return "application/pdf";
        }
        if (startsWith(sample, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) {
            return "application/x-ole-storage";
        }
        String detectedAudioType = detectAudioType(sample, extension);
        if (!detectedAudioType.isBlank()) {
            return detectedAudioType;
        }
        // This is reached only when no content check matched. Unknown suffixes go to ImageIO, so
        // the result depends on the readers installed at runtime.
        return detectImageTypeByExtension(extension);
    }

    private static boolean isKnownBinaryType(String detectedType) {
        return "application/x-ole-storage".equals(detectedType);
    }

    /**
     * Requires "ftyp" at offset 4. The big-endian size at offset 0 caps the scan so later boxes
     * are not read; for a size of 28 the loop checks offsets 8, 12, 16, 20 and 24. A zero,
     * negative or under-12 size scans the whole sample instead.
     */
    private static String detectIsoImageType(byte[] sample) {
        if (sample.length < 12 || !asciiEquals(sample, 4, "ftyp")) {
            return "";
        }
        int boxSize = int32(sample, 0);
        int scanLimit = boxSize > 0 ? Math.min(sample.length, boxSize) : sample.length;
        if (scanLimit < 12) {
            scanLimit = sample.length;
        }
        for (int offset = 8; offset + 4 <= scanLimit; offset += 4) {
            if (asciiEquals(sample, offset, "avif") || asciiEquals(sample, offset, "avis")) {
                return "image/avif";
            }
        }
        return "";
    }

    /**
     * Reads four bytes big-endian. It returns 0 when fewer than four bytes remain, which the
     * caller treats like an unknown size.
     */
    private static int int32(byte[] sample, int offset) {
        if (sample.length < offset + 4) {
            return 0;
        }
        return ((sample[offset] & 0xFF) << 24)
                | ((sample[offset + 1] & 0xFF) << 16)
                | ((sample[offset + 2] & 0xFF) << 8)
                | (sample[offset + 3] & 0xFF);
    }

    /**
     * A known text extension whose sample the detector accepts suppresses all audio detection, so
     * a text file whose first bytes happen to match an audio signature stays text. Otherwise the
     * content signatures are tried in order, then tracker modules, and finally the extension
     * table.
     */
    private static String detectAudioType(byte[] sample, String extension) {
        if (TextCharsetDetector.isKnownTextExtension(extension)
                && TextCharsetDetector.detect(sample, extension) != null) {
            return "";
        }
        if (startsWith(sample, 0x49, 0x44, 0x33) || hasMpegAudioFrameHeader(sample)) {
            return "audio/mpeg";
        }
        if (isRiffType(sample, "WAVE")) {
            return "audio/wav";
        }
        if (isFormType(sample, "AIFF") || isFormType(sample, "AIFC")) {
            return "audio/aiff";
        }
        if (startsWith(sample, 0x4D, 0x54, 0x68, 0x64)) {
            return "audio/midi";
        }
        String detectedModuleType = detectTrackerModuleType(sample);
        if (!detectedModuleType.isBlank()) {
            return detectedModuleType;
        }
        return detectAudioTypeByExtension(extension);
    }

    /**
     * Strips and lowercases again so raw extensions map the same way. m4a and m4b are recognized
     * only here, since no content check covers them.
     */
    private static String detectAudioTypeByExtension(String extension) {
        return switch (extension == null ? "" : extension.strip().toLowerCase(Locale.ROOT)) {
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "aif", "aiff", "aifc" -> "audio/aiff";
            case "mid", "midi" -> "audio/midi";
            case "mod" -> "audio/x-mod";
            case "s3m" -> "audio/x-s3m";
            case "xm" -> "audio/x-xm";
            case "m4a", "m4b" -> "audio/mp4";
            default -> "";
        };
    }

    /**
     * The XM tag is at offset 0, the S3M tag at offset 44 and the MOD tag at offset 1080.
     * asciiEquals returns false when the sample is too short, so each test stays in bounds.
     */
    private static String detectTrackerModuleType(byte[] sample) {
        if (asciiEquals(sample, 0, "Extended Module: ")) {
            return "audio/x-xm";
        }
        if (asciiEquals(sample, 44, "SCRM")) {
            return "audio/x-s3m";
        }
        if (hasSupportedModSignature(sample)) {
            return "audio/x-mod";
        }
        return "";
    }

    /**
     * At least 1084 bytes are needed so bytes 1080-1083 exist. Besides the fixed tags it accepts
     * channel-count tags such as "6CHN" (one digit, then CHN) or "12CH" (two digits, then CH).
     */
    private static boolean hasSupportedModSignature(byte[] sample) {
        if (sample.length < 1084) {
            return false;
        }
        return asciiEquals(sample, 1080, "M.K.")
                || asciiEquals(sample, 1080, "M!K!")
                || asciiEquals(sample, 1080, "FLT4")
                || isAsciiDigit(sample[1080]) && asciiEquals(sample, 1081, "CHN")
                || isAsciiDigit(sample[1080]) && isAsciiDigit(sample[1081]) && asciiEquals(sample, 1082, "CH");
    }

    private static boolean isAsciiDigit(byte value) {
        return value >= '0' && value <= '9';
    }

    // Magic-byte detection covers the most common containers; other suffixes fall
    // back to the MIME types of the installed ImageIO readers.
    private static String detectImageTypeByExtension(String extension) {
        String normalized = extension == null ? "" : extension.strip().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "";
        }
        return switch (normalized) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "tif", "tiff" -> "image/tiff";
            default -> detectImageReaderMimeType(normalized);
        };
    }

    /**
     * Returns the first image/ MIME type from the first provider that lists one, in ImageIO's
     * iteration order. Every reader is disposed in finally, including the one whose type is
     * returned, because only provider metadata is needed.
     */
    private static String detectImageReaderMimeType(String extension) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(extension);
        while (readers.hasNext()) {
            ImageReader reader = readers.next();
            try {
                String[] mimeTypes = reader.getOriginatingProvider() == null
                        ? null
                        : reader.getOriginatingProvider().getMIMETypes();
                if (mimeTypes == null) {
                    continue;
                }
                for (String mimeType : mimeTypes) {
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        return mimeType;
                    }
                }
            } finally {
                reader.dispose();
            }
        }
        return "";
    }

    /**
     * With an empty sample, only an image or audio type makes it binary. Otherwise image and audio
     * are always binary, and anything else is binary exactly when no charset was found.
     */
    private static boolean isLikelyBinary(byte[] sample, boolean image, boolean audio, boolean text) {
        if (sample.length == 0) {
            return image || audio;
        }
        if (image || audio) {
            return true;
        }
        return !text;
    }

    /**
     * Tests eleven set sync bits: all of byte 0 and the top three bits of byte 1, as in FF FB or
     * FF F3.
     */
    private static boolean hasMpegAudioFrameHeader(byte[] sample) {
        return sample.length >= 2
                && (sample[0] & 0xFF) == 0xFF
                && (sample[1] & 0xE0) == 0xE0;
    }

    /**
     * Both chunk forms need 12 bytes: a four-byte tag, a four-byte size that is not checked, and
     * then the form type at offset 8.
     */
    private static boolean isRiffType(byte[] sample, String type) {
        return sample.length >= 12
                && startsWith(sample, 0x52, 0x49, 0x46, 0x46)
                && asciiEquals(sample, 8, type);
    }

    private static boolean isFormType(byte[] sample, String type) {
        return sample.length >= 12
                && startsWith(sample, 0x46, 0x4F, 0x52, 0x4D)
                && asciiEquals(sample, 8, type);
    }

    /**
     * Each byte is compared unsigned against the char code, so only characters below 256 can
     * match. A region running past the sample end is a mismatch, not an error.
     */
    private static boolean asciiEquals(byte[] sample, int offset, String text) {
        if (text == null || sample.length < offset + text.length()) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            if ((sample[offset + index] & 0xFF) != text.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefix values are masked too, so they can be written as unsigned hex like 0xFF. A sample
     * shorter than the prefix never matches, which keeps empty samples harmless for every magic
     * check.
     */
    private static boolean startsWith(byte[] sample, int... prefix) {
        if (sample.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if ((sample[index] & 0xFF) != (prefix[index] & 0xFF)) {
                return false;
            }
        }
        return true;
    }
}
