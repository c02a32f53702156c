/*
 * Drives ApplicationTerminalLauncher against a TerminalWorkspaceController that starts /bin/sh
 * with the given arguments, then inspects the Swing tabs it builds. The tests cover the shell's
 * working folder and output, and show that the tab close callback ends a shell and removes its
 * tab. They also check which key presses pass from the terminal up to its window, and that a
 * location inside a zip opens no terminal. Swing components are created and read only through
 * invokeAndWait, and each wait polls every 50 ms for up to 10 seconds.
 */
package com.vd.tyrix.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTerminalLauncherTest {
    @TempDir
    Path root;

    @Test
    void terminalRunsTheShellInTheFolderAndShowsItsOutput() throws Exception {
        // toRealPath resolves any links in the temporary path so that it can match what pwd
        // prints.
        Path folder = Files.createDirectory(root.resolve("work")).toRealPath();
        Files.writeString(folder.resolve("marker.txt"), "x");
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh", "-c", "pwd; ls"));
        // A one-element array lets the lambda running on the event thread hand the screen back to
        // the test.
        JTextArea[] screen = new JTextArea[1];
        SwingUtilities.invokeAndWait(() -> screen[0] = openTerminal(workspace, folder));
        String[] text = {""};
        // The shell writes its output asynchronously, so the test polls the screen text until the
        // ls listing has ended or 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10_000; !text[0].contains("marker.txt\n")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> text[0] = screen[0].getText());
        }
        // pwd prints the folder first, and ls then lists the folder's only file.
        assertEquals(folder + "\nmarker.txt\n", text[0]);
    }

    @Test
    void closeButtonEndsAShellThatWasTypedInAndRemovesItsTab() throws Exception {
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh"));
        JTabbedPane tabs = (JTabbedPane) workspace.component();
        // Child processes that exist before this point are removed from the later snapshot, which
        // leaves only the shell this test started.
        List<ProcessHandle> before = ProcessHandle.current().children().toList();
        SwingUtilities.invokeAndWait(() -> {
            JTextArea area = openTerminal(workspace, root);
            for (char typed : "ls\n".toCharArray()) {
                // KEY_TYPED events sent through the focus manager reach the terminal as if they
                // were typed, so the shell has received input before it is closed.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(area,
                        new KeyEvent(area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, typed));
            }
        });
        List<ProcessHandle> shells = new ArrayList<>(ProcessHandle.current().children().toList());
        shells.removeAll(before);
        assertEquals(1, shells.size());
        // This runs the same callback the tab's close button uses, for tab 0.
        SwingUtilities.invokeAndWait(() -> closeButton(tabs).accept(tabs, 0));
        // The count starts at 1 so the loop runs at least once. The loop ends when no tab is left
        // and the shell has exited, or when the timeout passes.
        int[] count = {1};
        for (long end = System.currentTimeMillis() + 10_000; (count[0] > 0 || shells.get(0).isAlive())
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> count[0] = tabs.getTabCount());
        }
        assertFalse(shells.get(0).isAlive());
        assertEquals(0, count[0]);
    }

    @Test
    void keysTypedInATerminalReachOnlyTheWindowsCtrlShiftKeys() throws Exception {
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh"));
        JTabbedPane tabs = (JTabbedPane) workspace.component();
        // The bindings sit on an ancestor panel under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so an
        // action fires only if the terminal lets its key pass up.
        JPanel window = new JPanel();
        window.add(tabs);
        List<String> done = new ArrayList<>();
        for (String key : new String[] {"F3", "F8", "ctrl shift P"}) {
            window.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), key);
            window.getActionMap().put(key, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    done.add(key);
                }
            });
        }
        SwingUtilities.invokeAndWait(() -> {
            JTextArea area = openTerminal(workspace, root);
            for (int[] key : new int[][] {{KeyEvent.VK_F3, 0}, {KeyEvent.VK_F8, 0},
                    {KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK}}) {
                // Each key is sent as a KEY_PRESSED event: F3 and F8 with no modifiers, and P with
                // Ctrl and Shift.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(area,
                        new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, key[1], key[0], KeyEvent.CHAR_UNDEFINED));
            }
            // Closing the tab ends the shell that this test started.
            closeButton(tabs).accept(tabs, 0);
        });
        // The terminal keeps F3 and F8 for itself; only the Ctrl+Shift key reaches the window's
        // action.
        assertEquals(List.of("ctrl shift P"), done);
    }

    @Test
    void locationInsideAZipOpensNoTerminal() throws IOException {
        Path zip = root.resolve("pack.zip");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("a.txt"));
        }
        // The navigation target of a zip file item is a location inside the archive, not a local
        // folder.
        PanelLocation insideZip = EntryProviders.local().fileItemForPath(zip).navigationTarget();
        TerminalWorkspaceController workspace = new TerminalWorkspaceController(List.of("/bin/sh"));
        IOException error = assertThrows(IOException.class,
                () -> new ApplicationTerminalLauncher(workspace).openAt(insideZip));
        // The error names the location, and the tab count confirms that no tab was added before
        // the failure.
        assertTrue(error.getMessage().contains(insideZip.displayPath()));
        assertEquals(0, ((JTabbedPane) workspace.component()).getTabCount());
    }

    /** Opens a terminal tab at folder through the launcher, as Commands > Open terminal here does, and returns its screen. */
    private static JTextArea openTerminal(TerminalWorkspaceController workspace, Path folder) {
        try {
            new ApplicationTerminalLauncher(workspace).openAt(EntryProviders.local().locationForPath(folder));
        } catch (IOException ex) {
            // The exception is wrapped as unchecked because this helper runs inside Runnables
            // passed to invokeAndWait, which cannot throw IOException.
            throw new IllegalStateException(ex);
        }
        // This reads tab 0, which is the new tab because each test starts from a fresh workspace
        // with no tabs.
        return (JTextArea) ((JScrollPane) ((JTabbedPane) workspace.component()).getComponentAt(0)).getViewport().getView();
    }

    @SuppressWarnings("unchecked")
    private static BiConsumer<JTabbedPane, Integer> closeButton(JTabbedPane tabs) {
        // The callback is stored as an untyped client property, hence the unchecked cast. It
        // receives the tab pane and the index of the tab to close.
        return (BiConsumer<JTabbedPane, Integer>) tabs.getClientProperty("JTabbedPane.tabCloseCallback");
    }
}
