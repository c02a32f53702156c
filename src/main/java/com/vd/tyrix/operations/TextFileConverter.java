/*
 * Converts raw text-file bytes from one encoding and line-ending style to another. The flow is:
 * pick a source charset and a count of leading BOM bytes, decode the rest strictly, rewrite line
 * endings with the requested mode, then encode strictly into the target encoding with that
 * encoding's BOM in front. Decode and encode errors surface as IOException with a localized
 * message. Null input acts as an empty array and null options act as the defaults.
 */
package com.vd.tyrix.operations;

import com.vd.txtext.TextCharsetDetector;
import com.vd.tyrix.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Converts text-file bytes between supported text encodings and line-ending modes.
 */
public final class TextFileConverter {
    /**
     * Taken from the enum so that BOM matching and BOM writing for UTF-8 use the same bytes; the
     * two UTF-16 arrays are the standard little- and big-endian byte order marks.
     */
    private static final byte[] UTF_8_BOM = TextEncoding.UTF_8_BOM.bom();
    private static final byte[] UTF_16_LE_BOM = new byte[] {(byte) 0xFF, (byte) 0xFE};
    private static final byte[] UTF_16_BE_BOM = new byte[] {(byte) 0xFE, (byte) 0xFF};

    private TextFileConverter() {
    }

    /**
     * Converts the provided source bytes using the requested options.
     *
     * @param input source bytes
     * @param options conversion options
     * @return converted bytes plus source-encoding metadata
     * @throws IOException when the source cannot be decoded or the target cannot be encoded
     */
    public static ConversionResult convert(byte[] input, TextConversionOptions options) throws IOException {
        // The steps must run in this order: detection fixes the charset and the BOM offset that
        // decoding relies on.
        byte[] sourceBytes = input == null ? new byte[0] : input;
        TextConversionOptions effectiveOptions = options == null ? TextConversionOptions.defaults() : options;
        DetectedSource detectedSource = detectSource(sourceBytes, effectiveOptions.sourceEncoding());
        String decoded = decode(sourceBytes, detectedSource);
        String convertedText = effectiveOptions.lineEndingMode().apply(decoded);
        byte[] convertedBytes = encode(convertedText, effectiveOptions.targetEncoding());
        // `changed` is a plain byte comparison, so re-encoding a file into its own encoding and
        // line-ending style reports false.
        return new ConversionResult(convertedBytes, detectedSource.encoding(), !Arrays.equals(sourceBytes, convertedBytes));
    }

    /**
     * In AUTO mode the detector chooses the charset. If the detector returns null, UTF-8 is used.
     * If the detected charset has no matching TextEncoding, only the reported encoding falls back
     * to UTF_8. Decoding still uses the detected charset.
     */
    private static DetectedSource detectSource(byte[] input, TextEncoding requestedEncoding) {
        TextEncoding requested = requestedEncoding == null ? TextEncoding.AUTO : requestedEncoding;
        if (requested.auto()) {
            TextCharsetDetector.Detection detection = TextCharsetDetector.detectDetailed(input, "");
            Charset effectiveCharset = detection == null ? StandardCharsets.UTF_8 : detection.charset();
            TextEncoding effectiveEncoding = TextEncoding.fromCharset(effectiveCharset);
            if (effectiveEncoding == null) {
                effectiveEncoding = TextEncoding.UTF_8;
            }
            return new DetectedSource(effectiveEncoding, effectiveCharset, bomOffset(input, effectiveCharset));
        }
        // When UTF_8 or UTF_8_BOM is requested and the bytes start with a UTF-8 BOM, the result is
        // reported as UTF_8_BOM and decoding skips the BOM bytes.
        if ((requested.equals(TextEncoding.UTF_8) || requested.equals(TextEncoding.UTF_8_BOM)) && startsWith(input, UTF_8_BOM)) {
            return new DetectedSource(TextEncoding.UTF_8_BOM, TextEncoding.UTF_8_BOM.charset(), UTF_8_BOM.length);
        }
        // Each UTF-16 variant strips only its own byte order mark. For example, UTF_16_LE input
        // beginning FE FF keeps offset 0 and those two bytes are decoded as text.
        if (requested.equals(TextEncoding.UTF_16_LE) && startsWith(input, UTF_16_LE_BOM)) {
            return new DetectedSource(TextEncoding.UTF_16_LE, TextEncoding.UTF_16_LE.charset(), UTF_16_LE_BOM.length);
        }
        if (requested.equals(TextEncoding.UTF_16_BE) && startsWith(input, UTF_16_BE_BOM)) {
            return new DetectedSource(TextEncoding.UTF_16_BE, TextEncoding.UTF_16_BE.charset(), UTF_16_BE_BOM.length);
        }
        // When UTF_8_BOM is requested but the bytes have no BOM, the source is reported as plain
        // UTF_8 so the result matches what is actually in the file.
        TextEncoding effectiveEncoding = requested.equals(TextEncoding.UTF_8_BOM) ? TextEncoding.UTF_8 : requested;
        return new DetectedSource(effectiveEncoding, effectiveEncoding.charset(), 0);
    }

    /**
     * An empty prefix always matches, and an input shorter than the prefix never does.
     */
    private static boolean startsWith(byte[] input, byte[] prefix) {
        if (input == null || prefix == null || input.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if (input[index] != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * REPORT makes a malformed or unmappable byte throw instead of being silently replaced. The
     * offset is nonzero only after startsWith has confirmed the BOM fits, so the wrapped range is
     * always valid.
     */
    private static String decode(byte[] input, DetectedSource source) throws IOException {
        CharsetDecoder decoder = source.charset()
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(input, source.offset(), input.length - source.offset())).toString();
        } catch (CharacterCodingException ex) {
            throw new IOException(I18n.tr("error.text_conversion_decode_failed", source.charset().displayName()), ex);
        }
    }

    private static byte[] encode(String text, TextEncoding targetEncoding) throws IOException {
        // A null or AUTO target cannot be encoded as-is, so it falls back to UTF_8.
        TextEncoding target = targetEncoding == null || targetEncoding.auto() ? TextEncoding.UTF_8 : targetEncoding;
        CharsetEncoder encoder = target.charset()
                .newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer buffer;
        try {
            buffer = encoder.encode(CharBuffer.wrap(text == null ? "" : text));
        } catch (CharacterCodingException ex) {
            throw new IOException(I18n.tr("error.text_conversion_encode_failed", target.charset().displayName()), ex);
        }
        // The BOM is written first, then only the bytes between the buffer's position and limit,
        // because the encoder's backing array can be longer than its content.
        ByteArrayOutputStream output = new ByteArrayOutputStream(target.bom().length + buffer.remaining());
        output.writeBytes(target.bom());
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        output.writeBytes(bytes);
        return output.toByteArray();
    }

    /**
     * Used only on the AUTO path; it skips a BOM only when the detected charset equals one of the
     * three BOM-bearing charsets.
     */
    private static int bomOffset(byte[] input, Charset charset) {
        if (charset == null) {
            return 0;
        }
        if (charset.equals(TextEncoding.UTF_8.charset()) && startsWith(input, UTF_8_BOM)) {
            return UTF_8_BOM.length;
        }
        if (charset.equals(TextEncoding.UTF_16_LE.charset()) && startsWith(input, UTF_16_LE_BOM)) {
            return UTF_16_LE_BOM.length;
        }
        if (charset.equals(TextEncoding.UTF_16_BE.charset()) && startsWith(input, UTF_16_BE_BOM)) {
            return UTF_16_BE_BOM.length;
        }
        return 0;
    }

    /**
     * Converted text bytes and the source encoding used during detection.
     */
    public record ConversionResult(byte[] bytes, TextEncoding detectedSourceEncoding, boolean changed) {
    }

    /**
     * `offset` is the number of leading BOM bytes that decode skips.
     */
    private record DetectedSource(TextEncoding encoding, Charset charset, int offset) {
    }
}
