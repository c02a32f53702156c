/*
 * Stand-in for the ibxm tracker-module library, which no package registry serves. Written from
 * TxTrackerModuleViewerPane's calls alone: it reads ProTracker MOD files (31 instruments, 4 to 32
 * channels) for IBXM to play, and refuses other module formats with IllegalArgumentException.
 */
package ibxm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A module read into memory: its title, order list, patterns and instruments. */
public class Module {
    static final int ROWS = 64;
    private static final int HEADER_BYTES = 1084;

    /** The song title from the module header, without padding. */
    public String songName;

    final int channels;
    final int songLength;
    final int restart;
    final int[] sequence = new int[128];
    /** Pattern cells, four bytes each: row by row, channel by channel. */
    final byte[][] patterns;
    /** Instruments 1 to 31; index 0 stays null. */
    final Sample[] samples = new Sample[32];

    /**
     * Reads a whole MOD file from the stream.
     *
     * @throws IllegalArgumentException when the data is not a MOD module
     */
    public Module(InputStream input) throws IOException {
        byte[] data = input.readAllBytes();
        if (data.length < HEADER_BYTES) {
            throw new IllegalArgumentException("Not a MOD module.");
        }
        channels = channelCount(new String(data, 1080, 4, StandardCharsets.ISO_8859_1));
        songName = text(data, 0, 20);
        songLength = Math.max(1, Math.min(128, data[950] & 0xff));
        int restartPos = data[951] & 0xff;
        restart = restartPos < songLength ? restartPos : 0;
        int patternCount = 0;
        for (int index = 0; index < 128; index++) {
            sequence[index] = data[952 + index] & 0x7f;
            patternCount = Math.max(patternCount, sequence[index] + 1);
        }
        int offset = HEADER_BYTES;
        int patternBytes = ROWS * channels * 4;
        patterns = new byte[patternCount][patternBytes];
        for (byte[] pattern : patterns) {
            // A file cut short leaves the rest of its patterns empty.
            System.arraycopy(data, Math.min(offset, data.length), pattern, 0,
                    Math.max(0, Math.min(patternBytes, data.length - offset)));
            offset += patternBytes;
        }
        for (int index = 1; index <= 31; index++) {
            int header = 20 + (index - 1) * 30;
            Sample sample = new Sample(data, header, offset);
            samples[index] = sample;
            offset += sample.declaredLength;
        }
    }

    private static int channelCount(String signature) {
        switch (signature) {
            case "M.K.", "M!K!", "FLT4", "4CHN":
                return 4;
            case "FLT8", "OCTA", "CD81":
                return 8;
            default:
                break;
        }
        // "6CHN" and "8CHN", or two digits before "CH" or "CN", as in "12CH".
        if (signature.endsWith("CHN") && Character.isDigit(signature.charAt(0))) {
            return signature.charAt(0) - '0';
        }
        if ((signature.endsWith("CH") || signature.endsWith("CN"))
                && Character.isDigit(signature.charAt(0)) && Character.isDigit(signature.charAt(1))) {
            int count = Integer.parseInt(signature.substring(0, 2));
            if (count > 0 && count <= 32) {
                return count;
            }
        }
        throw new IllegalArgumentException("Unsupported module format.");
    }

    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).strip();
    }

    private static int word(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** One instrument: signed 8-bit sample data with its loop, volume and finetune. */
    static final class Sample {
        final int declaredLength;
        final byte[] data;
        final int volume;
        /** -8 to 7, in eighths of a semitone. */
        final int finetune;
        final int loopStart;
        /** 0 when the sample plays once. */
        final int loopLength;

        private Sample(byte[] module, int header, int dataOffset) {
            declaredLength = word(module, header + 22) * 2;
            int nibble = module[header + 24] & 0x0f;
            finetune = nibble >= 8 ? nibble - 16 : nibble;
            volume = Math.min(64, module[header + 25] & 0xff);
            int available = Math.max(0, Math.min(declaredLength, module.length - dataOffset));
            data = new byte[available];
            System.arraycopy(module, Math.min(dataOffset, module.length), data, 0, available);
            int start = word(module, header + 26) * 2;
            int length = word(module, header + 28) * 2;
            // Some older modules give the loop start in bytes rather than words.
            if (start + length > data.length && start / 2 + length <= data.length) {
                start /= 2;
            }
            length = Math.min(length, data.length - start);
            loopStart = length > 2 ? start : 0;
            loopLength = length > 2 ? length : 0;
        }
    }
}
