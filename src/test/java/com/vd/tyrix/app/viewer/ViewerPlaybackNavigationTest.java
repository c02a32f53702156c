package com.vd.tyrix.app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
    void autoNextSkipsWhatNoPlayerShowsAndWrapsOnlyWhenAsked() throws IOException {
        Files.createDirectory(dir.resolve("folder.wav"));
        Files.write(dir.resolve("a.mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6});
        Files.writeString(dir.resolve("b.txt"), "notes");
        Files.write(dir.resolve("c.mod"), new byte[1084]);
        FilePanel panel = new FilePanel(PanelLocationAccessPolicy.ALLOW_ALL, null);
        panel.navigateToLocation(EntryProviders.local().locationForPath(dir));
        assertEquals("a.mid", panel.moveCursorToNext(ViewerWindow::playable, false).fileName());
        assertEquals("c.mod", panel.moveCursorToNext(ViewerWindow::playable, false).fileName());
        assertNull(panel.moveCursorToNext(ViewerWindow::playable, false));
        assertEquals("c.mod", panel.itemAtCursor().fileName());
        assertEquals("a.mid", panel.moveCursorToNext(ViewerWindow::playable, true).fileName());
        assertEquals("a.mid", panel.itemAtCursor().fileName());
    }
}
