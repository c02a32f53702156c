/*
 * Tests each viewer renderer along the same path the viewer window uses. A local file becomes a
 * ViewerSource, ViewerProbeService probes it, a ViewerRegistry selects a renderer from that probe,
 * and the renderer builds a Swing component. The helpers open, all, labels and button search that
 * component tree for text areas, fields, labels and buttons. The tests then click buttons to drive
 * paging, go-to and find, and check what the labels and text areas show afterwards. Each test
 * writes its own fixture files into the JUnit temporary directory.
 */
package com.vd.tyrix.app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRegistry;
import com.vd.txviewer.ViewerSelection;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each renderer as the viewer window reaches it: source, probe, registry selection, component. */
class ViewerRenderersTest {
    /**
     * JUnit creates a fresh directory for each test, so fixtures from one test never show up in
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void folderShowsItsItemCount() throws IOException {
        // The empty subfolder and the one file both count, so the label reads two items.
        Files.createDirectories(dir.resolve("folder/sub"));
        Files.writeString(dir.resolve("folder/a.txt"), "a");
        JComponent view = open(dir.resolve("folder"), ViewerRegistries.defaults(), "directory");
        assertTrue(labels(view).contains("Items: 2"));
    }

    @Test
    void textPagesAndFindsAcrossPages() throws IOException {
        // The file is 11 + 70,000 + 13 = 70,024 bytes, and "needle" starts at byte 70,012. That is
        // past the first 65,536-byte page, so finding it forces the view onto the second page.
        Files.writeString(dir.resolve("notes.txt"), "first line\n" + "x".repeat(70_000) + "\nneedle here\n");
        JComponent view = open(dir.resolve("notes.txt"), ViewerRegistries.defaults(), "text");
        JTextArea area = all(view, JTextArea.class).get(0);
        assertTrue(area.getText().startsWith("first line"));
        assertTrue(labels(view).contains("Encoding: UTF-8"));
        // The search text is upper case but matches the lower-case word, so find ignores case.
        all(view, JTextField.class).get(0).setText("NEEDLE");
        button(view, "Find next").doClick();
        assertEquals("needle", area.getSelectedText());
        // The label gives the shown page's byte range. The second page runs from 65,536 to the end
        // of the file at 70,024.
        assertTrue(labels(view).contains("65,536-70,024 bytes / 70,024"));
        // The file holds only one match, so a second search from there reports failure instead of
        // selecting the same word again.
        button(view, "Find next").doClick();
        assertTrue(labels(view).contains("Not found."));
    }

    @Test
    void aLetterAcrossThePageBorderShowsWholeOnThePageItStartsOn() throws IOException {
        // 65,535 one-byte letters are followed by the two-byte UTF-8 é, which straddles offset
        // 65,536. It is followed by "b\n", making 65,539 bytes in all.
        Files.writeString(dir.resolve("letters.txt"), "a".repeat(65_535) + "\u00e9b\n");
        JComponent view = open(dir.resolve("letters.txt"), ViewerRegistries.defaults(), "text");
        JTextArea area = all(view, JTextArea.class).get(0);
        // The first page is extended to finish the é instead of cutting it in half.
        assertTrue(area.getText().endsWith("a\u00e9"));
        all(view, JTextField.class).get(0).setText("B");
        button(view, "Find next").doClick();
        // The second page starts just after the é, at byte 65,537, so it holds only "b\n".
        assertEquals("b\n", area.getText());
        assertEquals("b", area.getSelectedText());
        assertTrue(labels(view).contains("65,537-65,539 bytes / 65,539"));
    }

    @Test
    void binaryOpensAsHexWithGoToOffsetAndFind() throws IOException {
        // The cast wraps each index into a byte, so the byte at offset 0x110 is 0x10 and the one
        // at 0x120 is 0x20. That lets the assertions below read offsets off the dump.
        byte[] bytes = new byte[300];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) index;
        }
        Files.write(dir.resolve("blob.bin"), bytes);
        JComponent view = open(dir.resolve("blob.bin"), ViewerRegistries.defaults(), "hex");
        JTextArea area = all(view, JTextArea.class).get(0);
        assertTrue(area.getText().startsWith("00000000  00 01 02 03"));
        List<JTextField> fields = all(view, JTextField.class);
        // The first field takes an offset with a 0x prefix, and the dump then starts at that
        // offset.
        fields.get(0).setText("0x110");
        button(view, "Go").doClick();
        assertTrue(area.getText().startsWith("00000110  10 11"));
        // 20 21 also occurs at offset 0x20, but the match found is at 0x120. So the hex search
        // starts from the current position, not from the file start.
        fields.get(1).setText("20 21");
        button(view, "Find hex").doClick();
        assertTrue(area.getText().startsWith("00000120  20 21"));
        assertEquals("20 21", area.getSelectedText());
        // G is not a hex digit, so the pattern is rejected with a message instead of a search.
        fields.get(1).setText("2G");
        button(view, "Find hex").doClick();
        assertTrue(labels(view).contains("Invalid hex pattern."));
        // Offset 300 lies at or beyond the end of this 300-byte file whether it is read as decimal
        // or as hex.
        fields.get(0).setText("300");
        button(view, "Go").doClick();
        assertTrue(labels(view).contains("Invalid offset."));
    }

    @Test
    void hexOnlyTakesTextFilesAndShowsEmptyFiles() throws IOException {
        Files.writeString(dir.resolve("a.txt"), "AB");
        Files.write(dir.resolve("empty.txt"), new byte[0]);
        // The hex-only registry picks the hex renderer even for plain text, and 41 42 are the
        // ASCII codes of "AB".
        JComponent view = open(dir.resolve("a.txt"), ViewerRegistries.hexOnly(), "hex");
        assertTrue(all(view, JTextArea.class).get(0).getText().startsWith("00000000  41 42"));
        // An empty file yields a bare JLabel instead of a dump, which is why the result can be
        // cast directly.
        assertEquals("Empty file.", ((JLabel) open(dir.resolve("empty.txt"), ViewerRegistries.hexOnly(), "hex")).getText());
    }

    @Test
    void markdownRendersHtmlAndKeepsItsText() throws IOException {
        Files.writeString(dir.resolve("readme.md"), "# Title\n\nSome **bold** text.\n");
        // The markdown view holds both the rendered HTML in a JEditorPane and the unchanged source
        // in a JTextArea.
        JComponent view = open(dir.resolve("readme.md"), ViewerRegistries.defaults(), "markdown");
        String html = all(view, JEditorPane.class).get(0).getText();
        assertTrue(html.contains("<h1>") && html.contains("<strong>bold</strong>"), html);
        assertTrue(all(view, JTextArea.class).get(0).getText().startsWith("# Title"));
    }

    @Test
    void csvGuessesTheDelimiterAndKeepsQuotedFields() throws IOException {
        // Semicolons are chosen as delimiter. The semicolon inside quotes stays part of "Smith;
        // John", and doubled quotes collapse to one.
        Files.writeString(dir.resolve("data.csv"), "name;age\n\"Smith; John\";42\n\"say \"\"hi\"\"\";7\n");
        JComponent view = open(dir.resolve("data.csv"), ViewerRegistries.defaults(), "table");
        JTable table = all(view, JTable.class).get(0);
        // Three rows means the header line stays row 0 as data instead of becoming column names.
        assertEquals(3, table.getRowCount());
        assertEquals("Smith; John", table.getValueAt(1, 0));
        assertEquals("say \"hi\"", table.getValueAt(2, 0));
        // Columns get generic numbered names, as the header line is not used for them.
        assertEquals("Column 2", table.getColumnName(1));
        assertTrue(labels(view).contains("Rows: 3   Columns: 2   Delimiter: Semicolon"));
    }

    @Test
    void jsonAndXmlShowATreeWithFind() throws IOException {
        // "DEEP" finds the key deep case-insensitively. The path label starts at $ and shows the
        // array index 1.
        Files.writeString(dir.resolve("doc.json"), "{\"name\": \"demo\", \"items\": [1, {\"deep\": true}]}");
        JComponent view = open(dir.resolve("doc.json"), ViewerRegistries.defaults(), "structure");
        all(view, JTextField.class).get(0).setText("DEEP");
        button(view, "Find next").doClick();
        JTree tree = all(view, JTree.class).get(0);
        assertEquals("deep: true", tree.getSelectionPath().getLastPathComponent().toString());
        assertTrue(labels(view).contains("Path: $/items/1/deep   Value"));

        // An XML element appears as its start tag with attributes, and its text becomes a child
        // node.
        Files.writeString(dir.resolve("doc.xml"), "<catalog><book id=\"b1\">Swing</book></catalog>");
        tree = all(open(dir.resolve("doc.xml"), ViewerRegistries.defaults(), "structure"), JTree.class).get(0);
        Object book = tree.getModel().getChild(tree.getModel().getRoot(), 0);
        assertEquals("<book id=\"b1\">", book.toString());
        assertEquals("Swing", tree.getModel().getChild(book, 0).toString());
    }

    @Test
    void malformedJsonFailsWithTheParseError() throws IOException {
        Files.writeString(dir.resolve("bad.json"), "{\"a\": [1,\n }");
        IOException error = assertThrows(IOException.class,
                () -> open(dir.resolve("bad.json"), ViewerRegistries.defaults(), "structure"));
        assertEquals("The structured document could not be parsed. Expected value at 2:2", error.getMessage());
    }

    @Test
    void fontShowsPreviewGlyphsAndMetadata() throws IOException {
        Path font;
        // Any .ttf under the system font folder will do; if the folder is missing, walk throws,
        // font stays null and the test is skipped.
        try (Stream<Path> fonts = Files.walk(Path.of("/usr/share/fonts"))) {
            font = fonts.filter(path -> path.toString().endsWith(".ttf")).findFirst().orElse(null);
        } catch (IOException e) {
            font = null;
        }
        assumeTrue(font != null, "no TrueType font on this machine");
        Files.copy(font, dir.resolve("sample.ttf"));
        // The font renderer returns a JTabbedPane directly: three tabs, a metadata table whose
        // first row names the format, and a label counting the glyphs shown.
        JTabbedPane tabs = (JTabbedPane) open(dir.resolve("sample.ttf"), ViewerRegistries.defaults(), "font");
        assertEquals(3, tabs.getTabCount());
        JTable metadata = all(tabs, JTable.class).get(0);
        assertEquals("TrueType", metadata.getValueAt(0, 1));
        assertFalse(metadata.getValueAt(1, 1).toString().isBlank());
        assertTrue(labels(tabs).stream().anyMatch(text -> text.startsWith("Glyphs shown: ")));
    }

    @Test
    void entriesInsideAZipOpenThroughTheirProvider() throws IOException {
        // notes.txt is larger than one 65,536-byte page, so paging is exercised on an archive
        // entry too.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("arc.zip")))) {
            zip.putNextEntry(new ZipEntry("doc.json"));
            zip.write("{\"inside\": 1}".getBytes());
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write(("top\n" + "y".repeat(70_000) + "\nend").getBytes());
        }
        // The zip's navigation target is a location inside the archive, whose own provider lists
        // the entries.
        PanelLocation archive = EntryProviders.local().fileItemForPath(dir.resolve("arc.zip")).navigationTarget();
        List<FileItem> items = archive.provider().list(archive, true);
        ViewerSource source = new EntryViewerSourceFactory().create(items.stream()
                .filter(item -> item.name().equals("notes.txt")).findFirst().orElseThrow());
        ViewerSelection selection = ViewerRegistries.defaults().select(new ViewerProbeService().probe(source));
        // The two trailing context arguments are null here, while open passes the window's
        // messages.
        JComponent view = selection.renderer().createComponent(new ViewerContext(source, selection.probe(), null, null));
        // Last jumps to the final page, which ends with the entry's closing text.
        button(view, "Last").doClick();
        assertTrue(all(view, JTextArea.class).get(0).getText().endsWith("y\nend"));
        source = new EntryViewerSourceFactory().create(items.stream()
                .filter(item -> item.name().equals("doc.json")).findFirst().orElseThrow());
        selection = ViewerRegistries.defaults().select(new ViewerProbeService().probe(source));
        JTree tree = all(selection.renderer().createComponent(new ViewerContext(source, selection.probe(), null, null)),
                JTree.class).get(0);
        assertEquals("inside: 1", tree.getModel().getChild(tree.getModel().getRoot(), 0).toString());
    }

    @Test
    void probeDetectsTypesAndCharsets() throws IOException {
        // The PNG signature is detected from content although the name ends in .dat.
        assertEquals("image/png", probe("a.dat", new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}).detectedType());
        assertEquals("application/pdf", probe("a.dat", "%PDF-1.7\n".getBytes()).detectedType());
        ViewerProbe utf8 = probe("a.dat", "grüße".getBytes(Charset.forName("UTF-8")));
        assertTrue(utf8.likelyText() && !utf8.likelyBinary());
        assertEquals("UTF-8", utf8.effectiveDetectedCharsetDisplayName());
        // The same word in windows-1252 is not valid UTF-8, so the probe names windows-1252
        // instead.
        assertEquals("windows-1252", probe("b.dat", "gr\u00fc\u00dfe".getBytes(Charset.forName("windows-1252")))
                .detectedCharsetName());
        // Zero bytes mark the content as binary.
        ViewerProbe binary = probe("c.dat", new byte[] {1, 0, 2, 0});
        assertTrue(binary.likelyBinary() && !binary.likelyText());
        // Empty content counts as text only when the name has a .txt extension.
        assertTrue(probe("d.txt", new byte[0]).likelyText());
        assertFalse(probe("d.dat", new byte[0]).likelyText());
    }

    /**
     * The source is closed once probing is done, because only the probe result is needed.
     */
    private ViewerProbe probe(String name, byte[] bytes) throws IOException {
        Files.write(dir.resolve(name), bytes);
        try (ViewerSource source = source(dir.resolve(name))) {
            return new ViewerProbeService().probe(source);
        }
    }

    private static ViewerSource source(Path path) throws IOException {
        return new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(path));
    }

    /**
     * Unlike probe, this leaves the source open, because the returned component still reads pages
     * from it when buttons are clicked.
     */
    private static JComponent open(Path path, ViewerRegistry registry, String rendererId) throws IOException {
        ViewerSource source = source(path);
        ViewerSelection selection = registry.select(new ViewerProbeService().probe(source));
        // Asserting the renderer id makes a test fail clearly if the registry chose a different
        // renderer.
        assertEquals(rendererId, selection.renderer().id());
        return selection.renderer().createComponent(new ViewerContext(source, selection.probe(), null,
                ViewerWindow.messages()));
    }

    /**
     * Depth-first and root first, so get(0) is the first match in component order.
     */
    private static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    private static List<String> labels(Component root) {
        return all(root, JLabel.class).stream().map(JLabel::getText).toList();
    }

    /**
     * Matches the exact button text and throws NoSuchElementException if no button has it.
     */
    private static AbstractButton button(Component root, String text) {
        return all(root, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst()
                .orElseThrow();
    }
}
