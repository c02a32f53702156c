package com.vd.tyrix.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTerminalLauncherTest {
    @TempDir
    Path root;

    @Test
    void terminalRunsTheShellInTheFolderAndShowsItsOutput() throws Exception {
        Path folder = Files.createDirectory(root.resolve("work")).toRealPath();
        Files.writeString(folder.resolve("marker.txt"), "x");
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh", "-c", "pwd; ls"));
        ApplicationTerminalLauncher launcher = new ApplicationTerminalLauncher(workspace);
        JTextArea[] screen = new JTextArea[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                launcher.openAt(EntryProviders.local().locationForPath(folder));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            screen[0] = (JTextArea) ((JScrollPane) ((JTabbedPane) workspace.component()).getComponentAt(0))
                    .getViewport().getView();
        });
        String[] text = {""};
        for (long end = System.currentTimeMillis() + 10_000; !text[0].contains("marker.txt\n")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> text[0] = screen[0].getText());
        }
        assertEquals(folder + "\nmarker.txt\n", text[0]);
    }

    @Test
    void locationInsideAZipOpensNoTerminal() throws IOException {
        Path zip = root.resolve("pack.zip");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("a.txt"));
        }
        PanelLocation insideZip = EntryProviders.local().fileItemForPath(zip).navigationTarget();
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh"));
        IOException error = assertThrows(IOException.class,
                () -> new ApplicationTerminalLauncher(workspace).openAt(insideZip));
        assertTrue(error.getMessage().contains(insideZip.displayPath()));
        assertEquals(0, ((JTabbedPane) workspace.component()).getTabCount());
    }
}
