/*
 * Drives the text editor controller and its view on the Swing event thread against files in a
 * per-test temporary folder, loading them through EntryTextEditorService and checking the bytes on
 * disk after each save. The editor's dialogs go to ScriptedDialogs, which hands out queued prompt
 * answers in order, fixed file choices and a set confirm answer, and records messages and
 * confirmations so tests can count them. Tests reach the edited text through textArea, which
 * expects a scroll pane around a JTextArea at the view's centre. onEdt runs steps on the event
 * thread and rethrows their exceptions. waitUntil polls for the results of new-file and
 * open-from-chooser, which the tests do not expect to be ready when the call returns.
 */
package com.vd.tyrix.app.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.dialog.AppDialogService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextEditorWorkspaceControllerTest {
    /**
     * A single-byte charset in which é, ü and ß each take one byte and Cyrillic letters have no
     * code, so tests can check exact bytes as well as text that cannot be saved.
     */
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    @TempDir
    Path folder;
    private final ScriptedDialogs dialogs = new ScriptedDialogs();
    /**
     * An array so the refresh lambda, the fourth constructor argument, can count its runs; the
     * new-file test expects exactly one.
     */
    private final int[] refreshes = {0};
    private final TextEditorWorkspaceController editor =
            new TextEditorWorkspaceController(null, dialogs, null, () -> refreshes[0]++);
    private final EntryTextEditorService files = new EntryTextEditorService();

    /**
     * Type "Grüße " at the start of a CRLF file and save it: the whole file must come back in
     * windows-1252 with both CRLF line ends kept.
     */
    @Test
    void editedFileIsSavedInItsWindows1252EncodingAndLineEnds() throws Exception {
        Path file = folder.resolve("latin.txt");
        Files.write(file, "Caf\u00e9\r\nzwei\r\n".getBytes(WINDOWS_1252));
        onEdt(() -> {
            editor.open(files.load(file), null);
            textArea().insert("Gr\u00fc\u00dfe ", 0);
            assertTrue(editor.canSaveCurrentDocument());
            editor.saveCurrentDocument();
            // Saving must clear the savable state that the edit set.
            assertFalse(editor.canSaveCurrentDocument());
        });
        assertArrayEquals("Gr\u00fc\u00dfe Caf\u00e9\r\nzwei\r\n".getBytes(WINDOWS_1252), Files.readAllBytes(file));
    }

    @Test
    void byteOrderMarkStaysBeforeTextTypedAtTheStart() throws Exception {
        for (Charset charset : List.of(StandardCharsets.UTF_8, StandardCharsets.UTF_16LE)) {
            Path file = Files.write(folder.resolve(charset.name() + ".txt"), "\uFEFFtext".getBytes(charset));
            onEdt(() -> {
                editor.open(files.load(file), null);
                // Offset 0 is before "text", which requires the loaded text to hold no mark, yet
                // the saved file must still start with it, ahead of the typed x.
                textArea().insert("x", 0);
                editor.saveCurrentDocument();
            });
            assertArrayEquals("\uFEFFxtext".getBytes(charset), Files.readAllBytes(file), charset.name());
            // Reloading yields "xtext", so the mark is not turned into a character of the text.
            assertEquals("xtext", files.load(file).text());
        }
    }

    /**
     * Ж cannot be encoded in windows-1252: saving must show one message, leave the document
     * savable and leave the file's bytes unchanged.
     */
    @Test
    void textTheCharsetCannotHoldIsNotSaved() throws Exception {
        Path file = folder.resolve("latin.txt");
        Files.write(file, "Caf\u00e9".getBytes(WINDOWS_1252));
        onEdt(() -> {
            editor.open(files.load(file), null);
            textArea().insert("\u0416", 0);
            editor.saveCurrentDocument();
            assertTrue(editor.canSaveCurrentDocument());
        });
        assertEquals(1, dialogs.messages.size());
        assertArrayEquals("Caf\u00e9".getBytes(WINDOWS_1252), Files.readAllBytes(file));
    }

    /**
     * A draft is not written on open, yet it is savable before any edit; the save must write the
     * typed "\n" as the platform's line separator and run the open's callback once.
     */
    @Test
    void namedDraftInTheFolderIsWrittenThereWhenSaved() throws Exception {
        Path target = folder.resolve("notes.txt");
        int[] saved = {0};
        onEdt(() -> {
            editor.open(files.createDraft(folder, "notes.txt"), () -> saved[0]++);
            assertFalse(Files.exists(target));
            assertTrue(editor.canSaveCurrentDocument());
            textArea().insert("hello\n", 0);
            editor.saveCurrentDocument();
        });
        assertEquals("hello" + System.lineSeparator(), Files.readString(target));
        assertEquals(1, saved[0]);
    }

    @Test
    void emptyInvalidAndTakenNamesMakeNoDraft() throws Exception {
        Files.writeString(folder.resolve("taken.txt"), "x");
        // Each name must make createDraft fail: a blank name, one with a separator, "..", and the
        // name of an existing file. The name also serves as the failure message.
        for (String name : List.of(" ", "sub/x.txt", "..", "taken.txt")) {
            assertThrows(IOException.class, () -> files.createDraft(folder, name), name);
        }
    }

    /**
     * The name prompt gets "draft.txt" from the queue, the document appears later, and the save
     * must go to chosen.txt, the path chooseSaveFile returns, with one refresh.
     */
    @Test
    void newFileFromTheEditorMenuIsSavedWhereSaveAsPointsAndRefreshesThePanels() throws Exception {
        Path target = folder.resolve("chosen.txt");
        dialogs.answers.add("draft.txt");
        dialogs.saveChoice = target;
        onEdt(editor::createNewFile);
        waitUntil(editor::hasCurrentDocument);
        onEdt(() -> {
            textArea().insert("text", 0);
            editor.saveCurrentDocument();
        });
        assertEquals("text", Files.readString(target));
        assertEquals(1, refreshes[0]);
    }

    @Test
    void undoRedoAndClosingTabsAskBeforeLosingChanges() throws Exception {
        Path first = Files.writeString(folder.resolve("a.txt"), "alpha");
        Path second = Files.writeString(folder.resolve("b.txt"), "beta");
        onEdt(() -> {
            editor.open(files.load(first), null);
            // b.txt is opened last, so it is the current tab that the edits below apply to.
            editor.open(files.load(second), null);
            textArea().insert("x", 0);
            editor.undo();
            assertEquals("beta", textArea().getText());
            editor.redo();
            assertEquals("xbeta", textArea().getText());
            // confirmAnswer is still false: closing all must ask once, only for the edited b.txt.
            // canCloseOtherTabs being false shows a.txt closed and b.txt stayed with its edit.
            editor.closeAllTabs();
            assertEquals(1, dialogs.confirmations);
            assertFalse(editor.canCloseOtherTabs());
            assertEquals("xbeta", textArea().getText());
            dialogs.confirmAnswer = true;
            // Once the user agrees, closing the tab drops the edit and leaves no documents.
            editor.closeCurrentTab();
            assertFalse(editor.hasOpenDocuments());
        });
    }

    @Test
    void findWrapsReplaceAllUndoesAsOneAndGoToLineRefusesMissingLines() throws Exception {
        Path file = Files.writeString(folder.resolve("words.txt"), "Beta one\nbeta two\n");
        onEdt(() -> {
            editor.open(files.load(file), null);
            TextEditorWorkspaceView view = (TextEditorWorkspaceView) editor.component();
            assertTrue(view.findNext("beta", true));
            assertEquals(9, textArea().getSelectionStart());
            assertTrue(view.findNext("beta", false));
            assertEquals(0, textArea().getSelectionStart());
            assertFalse(view.findNext("gamma", false));
            // Ignoring case, both words are replaced and counted as 2, and the single undo below
            // must restore the whole text.
            assertEquals(2, view.replaceAll("beta", "gamma", false));
            assertEquals("gamma one\ngamma two\n", textArea().getText());
            editor.undo();
            assertEquals("Beta one\nbeta two\n", textArea().getText());
            dialogs.answers.add("2");
            editor.showGoToLineDialog();
            assertEquals(9, textArea().getCaretPosition());
            dialogs.answers.add("9");
            editor.showGoToLineDialog();
            assertEquals(9, textArea().getCaretPosition());
            assertEquals(1, dialogs.messages.size());
        });
    }

    @Test
    void openFromTheChooserLoadsThePickedFileAndRefusesABinaryOne() throws Exception {
        dialogs.openChoice = Files.writeString(folder.resolve("picked.txt"), "picked");
        onEdt(editor::openFromFileChooser);
        waitUntil(editor::hasCurrentDocument);
        onEdt(() -> assertEquals("picked", textArea().getText()));
        // The bytes 0, 1 and 2 make a binary file; it must be refused with a message, and
        // canCloseOtherTabs being false shows no second tab opened.
        dialogs.openChoice = Files.write(folder.resolve("data.bin"), new byte[] {0, 1, 2});
        onEdt(editor::openFromFileChooser);
        waitUntil(() -> !dialogs.messages.isEmpty());
        onEdt(() -> assertFalse(editor.canCloseOtherTabs()));
    }

    private JTextArea textArea() {
        // The casts assume a BorderLayout on the editor component and a scroll pane in its centre;
        // a different layout or nesting fails them.
        Component shown = ((BorderLayout) editor.component().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        return (JTextArea) ((JScrollPane) shown).getViewport().getView();
    }

    /**
     * invokeAndWait runs work on the event thread and blocks until it ends. Exceptions are caught
     * there and rethrown on the test thread. Errors such as failed assertions are not caught;
     * invokeAndWait wraps them in InvocationTargetException, which still fails the test.
     */
    private static void onEdt(EdtWork work) throws Exception {
        Exception[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Checks the condition on the event thread every 20 ms for up to 10 seconds and fails if it
     * never became true.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        boolean[] met = {false};
        for (long end = System.currentTimeMillis() + 10_000; !met[0] && System.currentTimeMillis() < end;
             Thread.sleep(20)) {
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
        }
        assertTrue(met[0]);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call methods that
     * declare IOException.
     */
    private interface EdtWork {
        void run() throws Exception;
    }

    /**
     * Answers the editor's dialogs from the test instead of the user.
     */
    private static final class ScriptedDialogs extends AppDialogService {
        /**
         * Each prompt takes the next answer; once the queue is empty, poll returns null.
         */
        private final Deque<String> answers = new ArrayDeque<>();
        private final List<String> messages = new ArrayList<>();
        private Path openChoice;
        private Path saveChoice;
        /**
         * False by default, so every confirmation is refused until a test sets it.
         */
        private boolean confirmAnswer;
        private int confirmations;

        @Override
        public void showMessage(Component parent, String message, String title, int messageType) {
            messages.add(message);
        }

        @Override
        public boolean confirm(Component parent, String message, String title) {
            confirmations++;
            return confirmAnswer;
        }

        @Override
        public String prompt(Component parent, String message, String title, int messageType) {
            return answers.poll();
        }

        @Override
        public Path chooseOpenFile(Component parent, String title, Path directory, FileFilter filter) {
            return openChoice;
        }

        @Override
        public Path chooseSaveFile(Component parent, String title, Path suggested) {
            return saveChoice;
        }
    }
}
