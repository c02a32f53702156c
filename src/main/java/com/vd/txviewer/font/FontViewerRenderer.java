package com.vd.txviewer.font;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/** Shows a TrueType or OpenType font: a sample in it, its glyphs and its naming metadata. */
public final class FontViewerRenderer implements ViewerRenderer {
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private static final int MAX_GLYPHS_SHOWN = 4096;
    private static final String[] METADATA_KEYS = {"format", "family", "subfamily", "full_name", "postscript_name",
            "version", "units_per_em", "ascender", "descender", "glyph_count"};

    @Override
    public String id() {
        return "font";
    }

    @Override
    public String displayName() {
        return "Font";
    }

    @Override
    public int priority() {
        return 87;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        return probe.sourceKind() == ViewerSourceKind.FILE
                && (Set.of("ttf", "otf", "ttc").contains(probe.extension()) || !format(probe.sample()).isEmpty());
    }

    /** "TrueType", "OpenType" or "TrueType collection" from the first four bytes; "" for none. */
    static String format(byte[] bytes) {
        String tag = bytes.length < 4 ? "" : new String(bytes, 0, 4, StandardCharsets.ISO_8859_1);
        return switch (tag) {
            case "\0\u0001\0\0", "true" -> "TrueType";
            case "OTTO" -> "OpenType";
            case "ttcf" -> "TrueType collection";
            default -> "";
        };
    }

    /**
     * Java draws the preview and the glyphs, fontbox reads the metadata; a font that only fontbox
     * reads shows preview_unavailable, and one that neither reads fails with load_failed.
     */
    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        ViewerMessages messages = context.messages();
        byte[] bytes;
        try (InputStream input = context.source().openInput()) {
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) {
            throw new IOException(messages.text("txviewer.font.too_large"));
        }
        Font font;
        try {
            font = Font.createFonts(new ByteArrayInputStream(bytes))[0];
        } catch (FontFormatException | IOException e) {
            font = null;
        }
        String[] values;
        try {
            values = metadata(bytes);
        } catch (IOException | RuntimeException e) {
            if (font == null) {
                throw new IOException(messages.text("txviewer.font.load_failed"), e);
            }
            values = new String[] {format(bytes), font.getFamily(), "", font.getFontName(), font.getPSName(), "", "",
                    "", "", Integer.toString(font.getNumGlyphs())};
        }
        Object[][] rows = new Object[METADATA_KEYS.length][];
        for (int index = 0; index < rows.length; index++) {
            rows[index] = new Object[] {messages.text("txviewer.font." + METADATA_KEYS[index]), values[index]};
        }
        JTable table = new JTable(rows, new Object[] {messages.text("txviewer.font.property"),
                messages.text("txviewer.font.value")});
        table.setDefaultEditor(Object.class, null);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(messages.text("txviewer.font.preview"), font == null ? unavailable(messages) : preview(font, messages));
        tabs.addTab(messages.text("txviewer.font.glyphs"), font == null ? unavailable(messages) : glyphs(font, messages));
        tabs.addTab(messages.text("txviewer.font.metadata"), new JScrollPane(table));
        return tabs;
    }

    /** The metadata values in METADATA_KEYS order; a collection shows its first font. */
    private static String[] metadata(byte[] bytes) throws IOException {
        String format = format(bytes);
        if (format.equals("TrueType collection")) {
            List<String[]> fonts = new ArrayList<>();
            try (TrueTypeCollection collection = new TrueTypeCollection(new ByteArrayInputStream(bytes))) {
                collection.processAllFonts(font -> fonts.add(metadata(font, format)));
            }
            return fonts.get(0);
        }
        TTFParser parser = format.equals("OpenType") ? new OTFParser() : new TTFParser();
        try (TrueTypeFont font = parser.parse(new RandomAccessReadBuffer(bytes))) {
            return metadata(font, format);
        }
    }

    private static String[] metadata(TrueTypeFont font, String format) throws IOException {
        NamingTable naming = font.getNaming();
        return new String[] {format, naming.getFontFamily(), naming.getFontSubFamily(), name(naming, 4),
                naming.getPostScriptName(), name(naming, 5), Integer.toString(font.getHeader().getUnitsPerEm()),
                Integer.toString(font.getHorizontalHeader().getAscender()),
                Integer.toString(font.getHorizontalHeader().getDescender()),
                Integer.toString(font.getNumberOfGlyphs())};
    }

    /** The Windows English name record, else the Macintosh Roman one. */
    private static String name(NamingTable naming, int nameId) {
        String windows = naming.getName(nameId, 3, 1, 0x409);
        return windows != null ? windows : naming.getName(nameId, 1, 0, 0);
    }

    private static JComponent unavailable(ViewerMessages messages) {
        return new JLabel(messages.text("txviewer.font.preview_unavailable"), SwingConstants.CENTER);
    }

    private static JComponent preview(Font font, ViewerMessages messages) {
        JTextField sample = new JTextField("The quick brown fox jumps over the lazy dog 0123456789", 30);
        JSpinner size = new JSpinner(new SpinnerNumberModel(36, 6, 200, 2));
        JTextArea shown = new JTextArea();
        shown.setEditable(false);
        shown.setLineWrap(true);
        shown.setWrapStyleWord(true);
        Runnable update = () -> {
            shown.setFont(font.deriveFont(((Number) size.getValue()).floatValue()));
            shown.setText(sample.getText());
        };
        update.run();
        size.addChangeListener(event -> update.run());
        sample.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                update.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                update.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                update.run();
            }
        });
        JPanel bar = ViewerActionBar.panel();
        bar.add(new JLabel(messages.text("txviewer.font.sample")));
        bar.add(sample);
        bar.add(new JLabel(messages.text("txviewer.font.size")));
        bar.add(size);
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(bar, BorderLayout.NORTH);
        pane.add(new JScrollPane(shown), BorderLayout.CENTER);
        return pane;
    }

    /** The first displayable code points of the Basic Multilingual Plane, from U+0020. */
    private static JComponent glyphs(Font font, ViewerMessages messages) {
        List<String> glyphs = new ArrayList<>();
        for (int codePoint = 0x20; codePoint <= 0xFFFF && glyphs.size() < MAX_GLYPHS_SHOWN; codePoint++) {
            if (!Character.isISOControl(codePoint) && font.canDisplay(codePoint)) {
                glyphs.add(Character.toString(codePoint));
            }
        }
        JList<String> list = new JList<>(glyphs.toArray(String[]::new));
        list.setFont(font.deriveFont(24f));
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setFixedCellWidth(44);
        list.setFixedCellHeight(44);
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JScrollPane(list), BorderLayout.CENTER);
        pane.add(new JLabel(messages.text("txviewer.font.status", glyphs.size(), font.getNumGlyphs())),
                BorderLayout.SOUTH);
        return pane;
    }
}
