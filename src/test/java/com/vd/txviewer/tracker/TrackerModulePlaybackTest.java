/*
 * Builds a minimal ProTracker module in memory and checks that it is routed to the tracker-module
 * renderer and parses with IBXM. It also checks that the module lasts the expected number of
 * frames, produces audible samples and seeks to a tick boundary, and that zero-filled data fails
 * with the viewer's message. The module builder and the cell helper write fixed offsets into one
 * byte array, so every layout there follows the ProTracker format.
 */
package com.vd.txviewer.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.vfs.EntryProviders;

import ibxm.IBXM;
import ibxm.Module;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackerModulePlaybackTest {
    @TempDir
    Path dir;

    @Test
    void modulePlaysItsPatternsAtItsSpeedAndTempo() throws IOException {
        byte[] mod = module();
        Files.write(dir.resolve("song.mod"), mod);
        assertEquals("tracker-module", selectedRenderer(dir.resolve("song.mod")).id());
        Module module = new Module(new ByteArrayInputStream(mod));
        assertEquals("tyrix test", module.songName);
        IBXM player = new IBXM(module, 48000);
        player.setInterpolation(1);
        // Two orders of 32 rows (a break at row 31), 3 ticks a row, 1500 frames a tick at 80 BPM.
        int duration = player.calculateSongDuration();
        // That is 288,000 frames, which is 6 seconds at 48,000 frames a second.
        assertEquals(2 * 32 * 3 * 1500, duration);
        int[] mix = new int[player.getMixBufferLength()];
        int frames = 0;
        int loudest = 0;
        // Each getAudio call mixes one chunk. The loop adds up frames until the song length is
        // reached and keeps the largest absolute sample it has seen.
        while (frames < duration) {
            int count = player.getAudio(mix);
            // Samples are interleaved stereo, so count frames fill 2 * count entries of mix.
            for (int index = 0; index < count * 2; index++) {
                loudest = Math.max(loudest, Math.abs(mix[index]));
            }
            frames += count;
        }
        // The chunks must add up to the song length exactly, without overshooting it.
        assertEquals(duration, frames);
        // A square wave at volume 64 must give samples well above silence, which proves that the
        // note was triggered.
        assertTrue(loudest > 1000);
        // Seeking to frame 100,000 lands on 99,000, which is 66 whole ticks of 1500 frames, or 22
        // rows at speed 3.
        assertEquals(99_000, player.seek(100_000));
    }

    @Test
    void dataThatIsNoModuleFailsWithTheViewerMessage() throws IOException {
        Path broken = dir.resolve("broken.mod");
        // 2000 zero bytes carry no module data at all.
        Files.write(broken, new byte[2000]);
        ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(broken));
        ViewerProbe probe = new ViewerProbeService().probe(source);
        IOException failure = assertThrows(IOException.class,
                () -> selectedRenderer(broken).createComponent(new ViewerContext(source, probe, null, null)));
        assertEquals("The module file could not be opened.", failure.getMessage());
    }

    private static ViewerRenderer selectedRenderer(Path path) throws IOException {
        // The try-with-resources block closes the probe source once the renderer is chosen, so
        // callers build their own source for the ViewerContext.
        try (ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(path))) {
            return ViewerRegistries.defaults().select(new ViewerProbeService().probe(source)).renderer();
        }
    }

    /**
     * A four-channel ProTracker module: one looped square-wave instrument, a pattern that plays it
     * at speed 3 and 80 BPM and breaks at row 31, played twice.
     */
    private static byte[] module() {
        // The array holds 1084 header bytes, one 1024-byte pattern (64 rows of 4 channels of 4
        // bytes) and the 64-byte sample.
        byte[] mod = new byte[1084 + 1024 + 64];
        byte[] title = "tyrix test".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(title, 0, mod, 0, title.length);
        // Sample 1's header starts at byte 20, and its length in 2-byte words sits at offsets 22
        // and 23. A value of 32 therefore covers the 64 sample bytes written at the end, and
        // offset 25 sets volume 64.
        mod[20 + 23] = 32;
        mod[20 + 25] = 64;
        // The loop length is also 32 words, so the whole sample repeats.
        mod[20 + 29] = 32;
        // The song is two orders long, and the order table after byte 951 stays zero, so both
        // orders play pattern 0.
        mod[950] = 2;
        mod[951] = 127;
        // The "M.K." tag at byte 1080 marks a four-channel module whose pattern data begins at
        // 1084.
        System.arraycopy("M.K.".getBytes(StandardCharsets.ISO_8859_1), 0, mod, 1080, 4);
        // Row 0: channel 0 plays C-2 (period 428) with instrument 1 and sets speed 3, channel 1 sets 80 BPM.
        cell(mod, 0, 0, 0x01, 0xAC, 0x1F, 0x03);
        cell(mod, 0, 1, 0x00, 0x00, 0x0F, 0x50);
        // Effect D with parameter 0 on row 31 breaks out of the pattern, so each order plays 32 of
        // its 64 rows.
        cell(mod, 31, 0, 0x00, 0x00, 0x0D, 0x00);
        for (int index = 0; index < 64; index++) {
            // With half the bytes at +100 and half at -100, the sample holds one period of a
            // square wave.
            mod[1084 + 1024 + index] = (byte) (index < 32 ? 100 : -100);
        }
        return mod;
    }

    private static void cell(byte[] mod, int row, int channel, int... bytes) {
        for (int index = 0; index < 4; index++) {
            // For example, row 31 on channel 0 starts at 1084 + (31 * 4 + 0) * 4 = 1580.
            mod[1084 + (row * 4 + channel) * 4 + index] = (byte) bytes[index];
        }
    }
}
