/*
 * Lists a temporary folder in a FilePanel and steps its cursor with moveCursorToNext, filtered by
 * ViewerWindow::playable. It checks which entry the cursor lands on, when the call returns null,
 * and that wrapping happens only when the last argument is true.
 */
package com.vd.tyrix.app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelLocationAccessPolicy;
import com.vd.tyrix.vfs.EntryProviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-next as the players reach it: the panel's cursor moves on to the next entry a player shows. */
class ViewerPlaybackNavigationTest {
    @TempDir
    Path dir;

    @Test
    void autoNextGoesOnFromTheEndedEntryToTheNextPlayableOneAndWrapsOnlyWhenAsked() throws IOException {
        // A directory with an audio suffix must not count as playable.
        Files.createDirectory(dir.resolve("folder.wav"));
        // The bytes begin with the MIDI header chunk "MThd" and its length 6.
        Files.write(dir.resolve("a.mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6});
        Files.writeString(dir.resolve("b.txt"), "notes");
        Files.write(dir.resolve("c.mod"), new byte[1084]);
        FilePanel panel = new FilePanel(PanelLocationAccessPolicy.ALLOW_ALL, null);
        panel.navigateToLocation(EntryProviders.local().locationForPath(dir));
        FileItem first = EntryProviders.local().fileItemForPath(dir.resolve("a.mid"));
        // From a.mid, b.txt and folder.wav are passed over, so the call must land on c.mod and
        // move the cursor there.
        FileItem next = panel.moveCursorToNext(first, ViewerWindow::playable, false);
        assertEquals("c.mod", next.fileName());
        assertEquals("c.mod", panel.itemAtCursor().fileName());
        // c.mod is the last playable entry, so without wrapping the call returns null.
        assertNull(panel.moveCursorToNext(next, ViewerWindow::playable, false));
        assertEquals("a.mid", panel.moveCursorToNext(next, ViewerWindow::playable, true).fileName());
        // An entry that the panel does not list (it has gone to another folder) ends the run.
        Files.createDirectory(dir.resolve("elsewhere"));
        Files.write(dir.resolve("elsewhere/e.mod"), new byte[1084]);
        // e.mod is playable but not in the panel's list, so even with wrapping the call returns
        // null and the cursor stays on a.mid, where the wrap left it.
        assertNull(panel.moveCursorToNext(EntryProviders.local().fileItemForPath(dir.resolve("elsewhere/e.mod")),
                ViewerWindow::playable, true));
        assertEquals("a.mid", panel.itemAtCursor().fileName());
    }
}
