/*
 * Checks that a MIDI file is routed to the "midi" viewer and opens as a player, and that a file
 * the MIDI system cannot read fails with the viewer's own message. Each test writes its file into
 * a temporary folder and passes it through the open helper, which turns it into an entry source,
 * probes it, selects a renderer from the default registry and then builds the component.
 */
package com.vd.txviewer.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.vfs.EntryProviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiPlaybackTest {
    @TempDir
    Path dir;

    @Test
    void midiFileOpensInTheMidiPlayerWithItsSequenceLength() throws Exception {
        // 5760 ticks at 480 a beat and the default 120 beats a minute last 6 seconds.
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 5760));
        Path midi = dir.resolve("song.mid");
        // Type 0 writes the sequence as a single-track file holding one note that lasts 5760
        // ticks.
        MidiSystem.write(sequence, 0, midi.toFile());
        TxMidiViewerPane pane = (TxMidiViewerPane) open(midi);
        // The clock starts at zero because nothing has been played yet; only the total comes from
        // the sequence length.
        assertEquals("0:00 / 0:06", pane.timeText());
        pane.close();
    }

    @Test
    void fileThatIsNoMidiFailsWithTheViewerMessage() throws IOException {
        Path midi = dir.resolve("broken.mid");
        // These bytes still reach the MIDI renderer, because open asserts the renderer id before
        // creating the component, so the IOException comes from opening the sequence.
        Files.write(midi, new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 9, 0, 0, 0, 0});
        IOException failure = assertThrows(IOException.class, () -> open(midi));
        assertEquals("The MIDI file could not be opened.", failure.getMessage());
    }

    private static JComponent open(Path path) throws IOException {
        ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(path));
        ViewerProbe probe = new ViewerProbeService().probe(source);
        ViewerRenderer renderer = ViewerRegistries.defaults().select(probe).renderer();
        // A wrong renderer fails here with an assertion error, not the IOException the second test
        // waits for.
        assertEquals("midi", renderer.id());
        return renderer.createComponent(new ViewerContext(source, probe, null, null));
    }
}
