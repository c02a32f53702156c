/*
 * Checks the audio viewer two ways: TxAudioViewerPane.openStream must decode WAV, MP3 and M4A
 * files into the expected PCM, and the viewer pipeline must pick the "audio" renderer and build a
 * pane whose labels show duration or tags. open runs a file through the source factory, probe
 * service and default registry, labels collects every JLabel text from the resulting component
 * tree, and sine supplies known PCM. The spectrum test calls spectrumLevels directly on synthetic
 * samples, with no file involved.
 */
package com.vd.txviewer.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioPlaybackTest {
    @TempDir
    Path dir;

    @Test
    void wavPlaysInTheAudioPlayerAsItsOwnPcm() throws Exception {
        Path wav = dir.resolve("tone.wav");
        // 20,000 frames at 8000 Hz last 2.5 seconds, which the pane shows as 0:02, so the half
        // second is not rounded up.
        byte[] pcm = sine(8000, 440, 20_000);
        // Rate 8000, 16 bits, one channel, signed, little-endian: the same layout that sine
        // produces.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 20_000), AudioFileFormat.Type.WAVE,
                wav.toFile());
        try (AudioInputStream decoded = TxAudioViewerPane.openStream(wav)) {
            // Byte equality means the decoder hands back the written samples without any
            // conversion.
            assertArrayEquals(pcm, decoded.readAllBytes());
        }
        TxAudioViewerPane pane = (TxAudioViewerPane) open(wav);
        List<String> labels = labels(pane);
        assertTrue(labels.contains("0:00 / 0:02"));
        // Without a sound device the pane says why nothing plays instead of failing.
        if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, format))) {
            assertTrue(labels.stream().anyMatch(text -> text.startsWith("The audio file could not be opened. ")));
        }
        pane.close();
        // Closing the pane must leave the viewed file on disk.
        assertTrue(Files.exists(wav));
    }

    @Test
    void mp3DecodesThroughJavaSoundAndShowsItsTags() throws Exception {
        Path mp3 = copyResource("tone.mp3");
        try (AudioInputStream decoded = TxAudioViewerPane.openStream(mp3)) {
            // AudioFormat does not override equals, so the formats are compared by their text.
            assertEquals(new AudioFormat(22050, 16, 1, true, false).toString(), decoded.getFormat().toString());
            // Half a second of an 880 Hz tone, less the encoder's padding.
            assertTrue(decoded.readAllBytes().length / 2 > 11_025);
        }
        TxAudioViewerPane pane = (TxAudioViewerPane) open(mp3);
        assertTrue(labels(pane).contains("Title: Test tone   Artist: Tyrix   Album: Samples"));
        pane.close();
    }

    @Test
    void m4aDecodesAacWithNoiseSubstitutionToSound() throws Exception {
        Path m4a = copyResource("tone.m4a");
        try (AudioInputStream decoded = TxAudioViewerPane.openStream(m4a)) {
            assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), decoded.getFormat().toString());
            byte[] pcm = decoded.readAllBytes();
            int zeros = 0;
            // Counts 16-bit samples whose two bytes are both zero; the index + 1 bound skips a
            // trailing odd byte.
            for (int index = 0; index + 1 < pcm.length; index += 2) {
                zeros += pcm[index] == 0 && pcm[index + 1] == 0 ? 1 : 0;
            }
            // A second of a 440 Hz tone, made by ffmpeg's AAC encoder, which uses perceptual noise
            // substitution; a decoder that mishandles it gives zeros from the fourth frame on.
            assertTrue(pcm.length / 4 >= 44_100);
            // Fewer than a tenth of all samples may be exact zeros.
            assertTrue(zeros < pcm.length / 2 / 10, zeros + " of " + pcm.length / 2 + " samples are zero");
        }
        TxAudioViewerPane pane = (TxAudioViewerPane) open(m4a);
        assertTrue(labels(pane).contains("0:00 / 0:01"));
        pane.close();
    }

    @Test
    void spectrumPeaksInTheToneBandOnBothChannelsOfMono() {
        // 2048 frames of a 1 kHz tone at 44.1 kHz, which is 4096 bytes of mono PCM.
        byte[] pcm = sine(44100, 1000, 2048);
        float[] levels = TxAudioViewerPane.spectrumLevels(pcm, pcm.length, 1, 44100f);
        int loudest = 0;
        // Strict greater-than keeps the lowest band on a tie, and only the first 40 entries, the
        // first channel, are searched.
        for (int band = 0; band < 40; band++) {
            loudest = levels[band] > levels[loudest] ? band : loudest;
        }
        // 1 kHz lies in band 20 of the 40 log-spaced bands from 40 Hz to 20 kHz.
        assertEquals(20, loudest);
        assertTrue(levels[20] > 0.95f);
        assertTrue(levels[5] < 0.3f && levels[35] < 0.3f);
        // Index 60 is band 20 of the second 40-entry half; with one input channel, both halves
        // must match.
        assertEquals(levels[20], levels[60]);
        // Silence must give a zero level; index 45 is band 5 of the second channel of this stereo
        // input.
        assertEquals(0f, TxAudioViewerPane.spectrumLevels(new byte[4096], 4096, 2, 44100f)[45]);
    }

    private Path copyResource(String name) throws Exception {
        Path copy = dir.resolve(name);
        // A relative resource name resolves against this class's package, and Files.copy fails if
        // the copy already exists.
        try (InputStream resource = getClass().getResourceAsStream(name)) {
            Files.copy(resource, copy);
        }
        return copy;
    }

    /** A full-scale sine as 16-bit little-endian mono. */
    private static byte[] sine(int rate, double hertz, int frames) {
        byte[] pcm = new byte[frames * 2];
        for (int frame = 0; frame < frames; frame++) {
            // 32,767 is the largest positive 16-bit value, so the rounded peak stays in range.
            int sample = (int) Math.round(32767 * Math.sin(2 * Math.PI * hertz * frame / rate));
            // The cast keeps the low 8 bits, and the arithmetic shift keeps the sign bits of
            // negative samples, giving low byte first.
            pcm[frame * 2] = (byte) sample;
            pcm[frame * 2 + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * Runs the chain the viewer window would use: local file item, viewer source, probe and
     * default registry. It asserts the chosen renderer is "audio" before building the component,
     * leaving two context arguments null.
     */
    private static JComponent open(Path path) throws Exception {
        ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(path));
        ViewerProbe probe = new ViewerProbeService().probe(source);
        ViewerRenderer renderer = ViewerRegistries.defaults().select(probe).renderer();
        assertEquals("audio", renderer.id());
        return renderer.createComponent(new ViewerContext(source, probe, null, null));
    }

    /**
     * Depth first, with each parent before its children and the root included.
     */
    private static List<String> labels(Component root) {
        List<String> found = new ArrayList<>();
        if (root instanceof JLabel label) {
            found.add(label.getText());
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(labels(child));
            }
        }
        return found;
    }
}
