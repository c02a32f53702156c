package com.vd.txtext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * Guesses the charset of a text sample: a byte order mark first, then valid UTF-8, then the
 * windows-1252 single-byte fallback. NUL bytes or many control bytes mean "not text".
 */
public final class TextCharsetDetector {
    private static final Set<String> TEXT_EXTENSIONS = Set.of("txt", "text", "md", "markdown", "csv", "tsv",
            "json", "xml", "html", "htm", "css", "js", "ts", "java", "kt", "c", "h", "cpp", "py", "sh", "bat",
            "sql", "log", "ini", "cfg", "conf", "properties", "yaml", "yml", "toml");

    private TextCharsetDetector() {
    }

    /**
     * The charset and the status text that viewers show for it, e.g. "UTF-8 BOM".
     *
     * @param charset detected charset, or null when the sample is not text
     * @param displayName status text, "" when nothing was detected
     */
    public record Detection(Charset charset, String displayName) {
    }

    /**
     * Detects the sample's charset. An empty sample is text only for a known text extension;
     * returns null when the sample looks binary.
     */
    public static Detection detectDetailed(byte[] sample, String extension) {
        byte[] bytes = sample == null ? new byte[0] : sample;
        if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
            return new Detection(StandardCharsets.UTF_8, "UTF-8 BOM");
        }
        if (startsWith(bytes, 0xFF, 0xFE)) {
            return new Detection(StandardCharsets.UTF_16LE, "UTF-16LE BOM");
        }
        if (startsWith(bytes, 0xFE, 0xFF)) {
            return new Detection(StandardCharsets.UTF_16BE, "UTF-16BE BOM");
        }
        if (bytes.length == 0) {
            return isKnownTextExtension(extension) ? new Detection(StandardCharsets.UTF_8, "UTF-8") : null;
        }
        int controls = 0;
        for (byte value : bytes) {
            if (value == 0) {
                return null;
            }
            if (value > 0 && value < 0x20 && value != '\t' && value != '\n' && value != '\r' && value != '\f'
                    && value != 0x1B || value == 0x7F) {
                controls++;
            }
        }
        if (controls * 32 > bytes.length) {
            return null;
        }
        // endOfInput=false: a multi-byte sequence cut off at the end of the sample is not an error.
        boolean utf8 = !StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.length), false).isError();
        Charset charset = utf8 ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
        return new Detection(charset, utf8 ? "UTF-8" : charset.name());
    }

    /** The detected charset, or null when the sample is not text. */
    public static Charset detect(byte[] sample, String extension) {
        Detection detection = detectDetailed(sample, extension);
        return detection == null ? null : detection.charset();
    }

    /** Whether the lower-case extension without its dot names a common text format. */
    public static boolean isKnownTextExtension(String extension) {
        return extension != null && TEXT_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if ((bytes[index] & 0xFF) != prefix[index]) {
                return false;
            }
        }
        return true;
    }
}
