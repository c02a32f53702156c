/*
 * Builds small JPEG, PNG, PDF, SQLite and text files in a temporary folder, then drives each
 * viewer through its Swing controls and checks labels, text areas, tables and saved files. context
 * turns a path into a probed ViewerContext that carries the edit flag, a mutation callback and a
 * password prompter. open asserts which renderer the default registry picks and builds its
 * component. all, labels and button search the component tree depth first, so lookups by index
 * depend on that order. halves and isRed give images whose orientation can be read from two
 * pixels.
 */
package com.vd.txviewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerPasswordPrompter;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerSelection;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.app.viewer.EntryViewerSourceFactory;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The image, PDF and SQLite viewers as the viewer window reaches them, on files made here. */
class ImagePdfSqliteViewersTest {
    @TempDir
    Path dir;

    @Test
    void jpegWithExifOrientationShowsUprightWithItsMetadata() throws IOException {
        byte[] jpeg = encode(halves(40, 20), "jpg");
        // An APP1 Exif segment after the JFIF one: a big-endian TIFF IFD holding orientation 6.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // A JPEG starts with the two-byte SOI marker and then the APP0 marker. The next two bytes
        // are APP0's big-endian length, which counts itself but not the marker, so 4 plus that
        // length is where APP0 ends.
        int app0End = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The Exif segment is spliced in between APP0 and the rest of the stream, leaving every
        // other byte as the encoder wrote it.
        file.write(jpeg, 0, app0End);
        file.write(exif);
        file.write(jpeg, app0End, jpeg.length - app0End);
        Files.write(dir.resolve("photo.jpg"), file.toByteArray());
        ViewerContext context = context(dir.resolve("photo.jpg"), false, null, null);
        JComponent view = open(context, "image");
        String metadata = all(view, JTextArea.class).get(0).getText();
        // With orientation 6, the shown size swaps to 20 × 40 while the stored size stays 40 × 20.
        assertTrue(metadata.contains("Dimensions: 20 \u00d7 40") && metadata.contains("Original dimensions: 40 \u00d7 20"),
                metadata);
        assertTrue(metadata.contains("Orientation: Right side, top (Rotate 90 CW)"), metadata);
        BufferedImage shown = ImageViewerRenderer.readPreview(context).image();
        // Turning 90° clockwise moves the red left half to the top, so (10, 5) in the 20-wide,
        // 40-high preview is red and (10, 35) is not.
        assertTrue(isRed(shown.getRGB(10, 5)) && !isRed(shown.getRGB(10, 35)));
    }

    @Test
    void editRotatesUndoesAndSavesAsANewPng() throws IOException {
        Files.write(dir.resolve("picture.png"), encode(halves(40, 20), "png"));
        AtomicInteger mutations = new AtomicInteger();
        // Editing is enabled, and every reported mutation bumps the counter.
        ViewerContext context = context(dir.resolve("picture.png"), true, mutations::incrementAndGet, null);
        TxImageViewerPane pane = (TxImageViewerPane) open(context, "image");
        // With no edits yet, there is nothing to undo.
        assertFalse(button(pane, "Undo").isEnabled());
        button(pane, "Rotate right").doClick();
        button(pane, "Undo").doClick();
        pane.save(dir.resolve("undone.png"));
        // Rotating and then undoing leaves the original 40-pixel width in the saved file.
        assertEquals(40, ImageIO.read(dir.resolve("undone.png").toFile()).getWidth());
        // Redo brings the rotation back, so there are unsaved changes again.
        button(pane, "Redo").doClick();
        // Unsaved changes make closing ask, which needs a screen here.
        assertThrows(HeadlessException.class, pane::confirmViewerClose);
        pane.save(dir.resolve("rotated.png"));
        BufferedImage saved = ImageIO.read(dir.resolve("rotated.png").toFile());
        assertEquals(20, saved.getWidth());
        assertTrue(isRed(saved.getRGB(10, 5)) && !isRed(saved.getRGB(10, 35)));
        // The count matches the two saves; rotating, undoing and redoing are not expected to
        // report mutations.
        assertEquals(2, mutations.get());
        // After a save, closing no longer asks and is allowed.
        assertTrue(pane.confirmViewerClose());
    }

    @Test
    void flipKeepsAPaletteImagesColours() throws IOException {
        // A 1-bit palette with two entries, where -1 is 0xFF as a byte: index 0 is red and index 1
        // is blue.
        BufferedImage palette = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 2,
                new byte[] {-1, 0}, new byte[] {0, 0}, new byte[] {0, -1}));
        // Drawing the halves into the palette image maps each pixel to one of those two colours.
        palette.createGraphics().drawImage(halves(40, 20), 0, 0, null);
        Files.write(dir.resolve("palette.png"), encode(palette, "png"));
        TxImageViewerPane pane = (TxImageViewerPane) open(context(dir.resolve("palette.png"), true, null, null), "image");
        button(pane, "Flip horizontal").doClick();
        // The flipped image overwrites the same file it was opened from.
        pane.save(dir.resolve("palette.png"));
        BufferedImage saved = ImageIO.read(dir.resolve("palette.png").toFile());
        // Flipping puts red on the right, and exact equality with blue shows the palette colour
        // survived unchanged.
        assertTrue(isRed(saved.getRGB(35, 5)) && saved.getRGB(5, 5) == Color.BLUE.getRGB());
    }

    @Test
    void pdfPagesZoomsAndFindsText() throws Exception {
        writePdf(dir.resolve("doc.pdf"), null, "Hello first page", "The needle is here");
        JComponent view = open(context(dir.resolve("doc.pdf"), false, null, null), "pdf");
        assertTrue(labels(view).contains("Page 1 / 2"));
        button(view, "Zoom in").doClick();
        assertTrue(labels(view).contains("Zoom: 125%"));
        // In tree order, field 1 is the search box and field 0 the page number; the upper-case
        // query finding lower-case "needle" shows the search ignores case.
        all(view, JTextField.class).get(1).setText("NEEDLE");
        button(view, "Find next").doClick();
        assertTrue(labels(view).contains("Page 2 / 2") && labels(view).contains("Found on page 2."));
        // Page 3 lies outside the two-page range, so Go reports the valid range instead of moving.
        all(view, JTextField.class).get(0).setText("3");
        button(view, "Go").doClick();
        assertTrue(labels(view).contains("Enter a page number between 1 and 2."));
        ((AutoCloseable) view).close();
    }

    @Test
    void encryptedPdfOpensWithTheRightPasswordOnly() throws Exception {
        // The user password is "open sesame", the owner password "owner", and the key is 128 bits.
        writePdf(dir.resolve("secret.pdf"), "open sesame", "Classified");
        JComponent view = open(context(dir.resolve("secret.pdf"), false, null,
                (name, retry, messages) -> "open sesame".toCharArray()), "pdf");
        assertTrue(labels(view).contains("Page 1 / 1"));
        ((AutoCloseable) view).close();
        // Each prompter call records its retry message; the first call answers wrongly and the
        // second returns null.
        List<String> retries = new ArrayList<>();
        IOException error = assertThrows(IOException.class, () -> open(context(dir.resolve("secret.pdf"), false, null,
                (name, retry, messages) -> {
                    retries.add(retry);
                    return retries.size() == 1 ? "wrong".toCharArray() : null;
                }), "pdf"));
        // Only the second call's message is checked: after the wrong password, the prompt says why
        // it asks again. The null answer then ends prompting with an IOException.
        assertEquals(List.of("The PDF password is invalid."), retries.subList(1, 2));
        assertTrue(error.getMessage().startsWith("The PDF file could not be opened."), error.getMessage());
    }

    @Test
    void sqliteShowsEachTablesRowsAndTheSchema() throws IOException, SQLException {
        // The SQLite JDBC driver creates shop.db on first connect, and try-with-resources closes
        // it before the viewer opens the file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("shop.db"));
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE people (id INTEGER PRIMARY KEY, name TEXT, photo BLOB)");
            statement.execute("CREATE INDEX people_name ON people(name)");
            statement.execute("INSERT INTO people VALUES (1, 'Ann', x'010203'), (2, NULL, NULL)");
            statement.execute("CREATE TABLE orders (id INTEGER, item TEXT)");
            statement.execute("INSERT INTO orders VALUES (7, 'Tea')");
            statement.execute("CREATE VIEW named AS SELECT name, photo FROM people WHERE name IS NOT NULL");
        }
        JComponent view = open(context(dir.resolve("shop.db"), false, null, null), "sqlite");
        // people, orders and the view named make three tables or views; the index brings the
        // schema objects to four.
        assertTrue(labels(view).contains("Tables/views: 3   Schema objects: 4"));
        @SuppressWarnings("unchecked")
        JList<Object> objects = all(view, JList.class).get(0);
        JTable rows = all(view, JTable.class).get(0);
        // orders is listed first, people second and the view third, which the later selections
        // rely on.
        assertEquals("orders (table)", objects.getModel().getElementAt(0).toString());
        assertEquals("Tea", rows.getValueAt(0, 1));
        // Selecting an entry is expected to reload the table at once, since the rows are read on
        // the next line.
        objects.setSelectedIndex(1);
        // x'010203' is a three-byte BLOB, shown by its size rather than its content.
        assertEquals("<binary 3 bytes>", rows.getValueAt(0, 2));
        // Row 2 was inserted with a NULL name.
        assertEquals("(NULL)", rows.getValueAt(1, 1));
        assertTrue(labels(view).contains("Table: people   Rows shown: 2 / 2"));
        String schema = all(view, JTextArea.class).get(0).getText();
        assertTrue(schema.contains("CREATE TABLE people") && schema.contains("CREATE INDEX people_name"), schema);
        // The view's columns are name and photo, so column 1 is photo, and only Ann's row passes
        // its WHERE clause.
        objects.setSelectedIndex(2);
        assertEquals("<binary 3 bytes>", rows.getValueAt(0, 1));
        assertTrue(labels(view).contains("View: named   Rows shown: 1 / 1"));
    }

    @Test
    void textNamedLikeADatabaseOrStartingWithBmStaysText() throws IOException {
        // A .db name with text content, and text whose first bytes are "BM", the bitmap file
        // signature, must both still be probed as text; open's assertion checks this.
        Files.writeString(dir.resolve("notes.db"), "plain notes\n");
        Files.writeString(dir.resolve("cars.txt"), "BMW and other cars, a list long enough for a header\n");
        open(context(dir.resolve("notes.db"), false, null, null), "text");
        open(context(dir.resolve("cars.txt"), false, null, null), "text");
    }

    /**
     * Passes the source, probe, prompter, image-edit flag and mutation callback by position,
     * leaving the other slots null.
     */
    private ViewerContext context(Path file, boolean imageEdit, Runnable mutation, ViewerPasswordPrompter prompter)
            throws IOException {
        ViewerSource source = new EntryViewerSourceFactory().create(EntryProviders.local().fileItemForPath(file));
        return new ViewerContext(source, new ViewerProbeService().probe(source), null, null, null, prompter, null, null,
                imageEdit, mutation);
    }

    /**
     * Fails the test when the registry picks a renderer other than the expected one.
     */
    private static JComponent open(ViewerContext context, String rendererId) throws IOException {
        ViewerSelection selection = ViewerRegistries.defaults().select(context.probe());
        assertEquals(rendererId, selection.renderer().id());
        return selection.renderer().createComponent(context);
    }

    /** Red on the left half, blue on the right. */
    private static BufferedImage halves(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // x < width / 2 makes columns 0 to 19 of a 40-wide image red.
                image.setRGB(x, y, x < width / 2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    /**
     * Loose thresholds on the red and blue channels let lossy JPEG pixels and palette pixels still
     * count as red.
     */
    private static boolean isRed(int rgb) {
        return ((rgb >> 16) & 0xFF) > 200 && (rgb & 0xFF) < 60;
    }

    /**
     * Writes one page per text, in 14 pt Helvetica near the top left, and encrypts only when a
     * password is given.
     */
    private static void writePdf(Path file, String password, String... pageTexts) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(file.toFile());
        }
    }

    /**
     * Pre-order traversal that includes the root, so results follow getComponents order at each
     * level.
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
     * Takes the first button whose text matches exactly; orElseThrow fails the test when there is
     * none.
     */
    private static AbstractButton button(Component root, String text) {
        return all(root, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst()
                .orElseThrow();
    }
}
