/*
 * Renders a file as a paged hex dump. createComponent builds a HexPane and loads the page at
 * offset 0, and returns a centered label instead when that page has no bytes. HexPane keeps one
 * page in data, starting at a row boundary in start, and formats it into rows of offset, hex pairs
 * and an optional printable column. Go to offset and both find buttons end in show, which reloads
 * the page and selects the target bytes. show also records the offset in mark, so each find
 * continues after the last shown position. Searches stream through the source rather than the
 * loaded page.
 */
package com.vd.txviewer.binary;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Locale;
import java.util.OptionalLong;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Shows any file as rows of offset, hex bytes and printable text, one page at a time, with go to
 * offset and find text or hex bytes over the whole file.
 */
public final class HexViewerRenderer implements ViewerRenderer {
    /**
     * Upper case only affects formatting; the same instance also parses the hex search pattern.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    @Override
    public String id() {
        return "hex";
    }

    @Override
    public String displayName() {
        return "Hex";
    }

    @Override
    public int priority() {
        return 0;
    }

    /** Every file: the fallback for binary and empty files, and the only choice of hexOnly(). */
    @Override
    public boolean supports(ViewerProbe probe) {
        // Only the source kind decides support, so any file is accepted whatever its content.
        return probe.sourceKind() == ViewerSourceKind.FILE;
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        HexPane pane = new HexPane(context);
        pane.showFrom(0);
        // An empty first page at offset 0 means the file has no bytes.
        if (pane.data.length == 0) {
            return new JLabel(context.messages().text("txviewer.hex.empty"), SwingConstants.CENTER);
        }
        return pane;
    }

    /** Reads "0x"-prefixed hexadecimal or decimal; null when neither or negative. */
    static Long parseOffset(String text) {
        String value = text.strip().toLowerCase(Locale.ROOT);
        try {
            // Examples: "0x1F" gives 31 and "31" gives 31. A bare "0x" leaves an empty string,
            // which throws and returns null.
            long offset = value.startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
            // Long.parseLong accepts a minus sign, so "-5" and "0x-1" parse but are rejected here.
            return offset < 0 ? null : offset;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads hex digit pairs, spaces allowed between them; null when empty or malformed. */
    static byte[] parseHexPattern(String text) {
        // All whitespace is removed, so "4d 5a" becomes "4d5a" and then bytes 0x4D 0x5A. An odd
        // digit count such as "4d5" throws and yields null.
        String digits = text.replaceAll("\\s+", "");
        try {
            return digits.isEmpty() ? null : HEX.parseHex(digits);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static final class HexPane extends JPanel implements ViewerFocusTarget {
        private final ViewerSource source;
        private final ViewerMessages messages;
        private final int pageBytes;
        private final int rowBytes;
        private final boolean showText;
        private final Charset charset;
        private final JTextArea textArea = new JTextArea();
        private final JTextField offsetField = new JTextField(10);
        private final JTextField findField = new JTextField(16);
        private final JLabel statusLabel = new JLabel(" ");
        /**
         * First offset of the loaded page, always a multiple of rowBytes.
         */
        private long start;
        private byte[] data = new byte[0];
        /**
         * Offset last shown by show; -1 makes the first search begin at offset 0.
         */
        private long mark = -1;

        HexPane(ViewerContext context) {
            super(new BorderLayout());
            source = context.source();
            messages = context.messages();
            ViewerSettings settings = context.settings();
            pageBytes = settings.pageBytes();
            rowBytes = settings.hexBytesPerRow();
            showText = settings.showHexTextColumn();
            // Only used to encode the find text; the text column itself is fixed to printable
            // ASCII.
            charset = context.probe().detectedCharset().orElse(StandardCharsets.UTF_8);
            JPanel bar = ViewerActionBar.panel();
            bar.add(new JLabel(messages.text("txviewer.hex.offset")));
            bar.add(offsetField);
            // Enter in the offset field does the same as the Go button.
            offsetField.addActionListener(event -> goToOffset());
            bar.add(ViewerActionBar.button(messages.text("txviewer.hex.go"), this::goToOffset));
            bar.add(ViewerActionBar.separator());
            bar.add(findField);
            bar.add(ViewerActionBar.button(messages.text("txviewer.hex.find_text"),
                    () -> find(findField.getText().isEmpty() ? null : findField.getText().getBytes(charset))));
            bar.add(ViewerActionBar.button(messages.text("txviewer.hex.find_hex"), () -> {
                byte[] pattern = parseHexPattern(findField.getText());
                if (pattern == null) {
                    statusLabel.setText(messages.text("txviewer.hex.invalid_hex_pattern"));
                } else {
                    find(pattern);
                }
            }));
            textArea.setEditable(false);
            textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, settings.fontSize()));
            textArea.setBackground(Color.decode(settings.colors().backgroundHex()));
            textArea.setForeground(Color.decode(settings.colors().foregroundHex()));
            add(bar, BorderLayout.NORTH);
            add(new JScrollPane(textArea), BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);
        }

        @Override
        public JComponent preferredFocusTarget() {
            return textArea;
        }

        /** Shows the page that starts at the row holding the offset. */
        void showFrom(long offset) throws IOException {
            // Rounds down to the row start, e.g. offset 37 with 16 bytes per row gives start 32.
            start = offset - offset % rowBytes;
            try (InputStream input = open(start)) {
                // Reads fewer than pageBytes near the end of the file.
                data = input.readNBytes(pageBytes);
            }
            StringBuilder out = new StringBuilder();
            for (int row = 0; row < data.length; row += rowBytes) {
                // Eight hex digits plus two spaces make the ten-character offset column that show
                // counts on.
                out.append(String.format("%08X  ", start + row));
                for (int index = row; index < row + rowBytes; index++) {
                    // Missing bytes of a short last row are padded with three spaces each, so the
                    // text column stays aligned.
                    out.append(index < data.length ? HEX.toHexDigits(data[index]) + " " : "   ");
                }
                if (showText) {
                    out.append(' ');
                    for (int index = row; index < Math.min(row + rowBytes, data.length); index++) {
                        // Masks the byte to 0-255; anything outside 0x20-0x7E shows as a dot.
                        int value = data[index] & 0xFF;
                        out.append(value >= 0x20 && value < 0x7F ? (char) value : '.');
                    }
                }
                out.append('\n');
            }
            textArea.setText(out.toString());
            textArea.setCaretPosition(0);
            OptionalLong size = source.size();
            // The range shown is start inclusive to start plus data length exclusive; the total is
            // added only when the size is known.
            statusLabel.setText(size.isPresent()
                    ? messages.text("txviewer.hex.status_known", start, start + data.length, size.getAsLong())
                    : messages.text("txviewer.hex.status_unknown", start, start + data.length));
        }

        /** Range reads start at the offset; streaming sources skip up to it. */
        private InputStream open(long offset) throws IOException {
            if (source.supportsRangeRead()) {
                return source.openInput(offset);
            }
            InputStream input = source.openInput();
            // The skip is capped at the known size because skipNBytes throws EOFException past the
            // end. With an unknown size the full offset is skipped.
            input.skipNBytes(Math.min(offset, source.size().orElse(offset)));
            return input;
        }

        private void goToOffset() {
            Long offset = parseOffset(offsetField.getText());
            // With an unknown size any non-negative offset is accepted; a known size rejects
            // offsets at or past it.
            if (offset == null || offset >= source.size().orElse(Long.MAX_VALUE)) {
                statusLabel.setText(messages.text("txviewer.hex.invalid_offset"));
                return;
            }
            // A length of 1 selects just the byte at the offset.
            show(offset, 1);
        }

        /** Searches the whole file after the last shown offset for the pattern. */
        private void find(byte[] pattern) {
            if (pattern == null) {
                return;
            }
            try {
                // Starting one past mark makes repeated finds step to the next hit. There is no
                // wraparound, so after the last hit the result is "not found".
                long hit = indexOf(pattern, mark + 1);
                if (hit < 0) {
                    statusLabel.setText(messages.text("txviewer.hex.not_found"));
                } else {
                    show(hit, pattern.length);
                }
            } catch (IOException e) {
                statusLabel.setText(e.getMessage());
            }
        }

        /** Knuth-Morris-Pratt over one pass of the stream; -1 when absent. */
        private long indexOf(byte[] pattern, long from) throws IOException {
            // fallback[i] holds the length of the longest proper prefix of pattern[0..i] that is
            // also its suffix. For bytes 41 42 41 41 it is 0, 0, 1, 1.
            int[] fallback = new int[pattern.length];
            for (int index = 1, matched = 0; index < pattern.length; index++) {
                while (matched > 0 && pattern[index] != pattern[matched]) {
                    matched = fallback[matched - 1];
                }
                if (pattern[index] == pattern[matched]) {
                    matched++;
                }
                fallback[index] = matched;
            }
            // The buffer matters because the loop reads one byte per call.
            try (InputStream input = new BufferedInputStream(open(from))) {
                int matched = 0;
                long position = from;
                // position is the file offset of the byte just read, and it advances with each
                // read.
                for (int value = input.read(); value >= 0; value = input.read(), position++) {
                    // The int from read is cast to byte so it compares with the pattern's signed
                    // bytes.
                    while (matched > 0 && (byte) value != pattern[matched]) {
                        matched = fallback[matched - 1];
                    }
                    if ((byte) value == pattern[matched] && ++matched == pattern.length) {
                        // position is the offset of the last matched byte, so a 4-byte match
                        // ending at 103 starts at 100.
                        return position - pattern.length + 1;
                    }
                }
            }
            return -1;
        }

        /** Shows the page from the offset and selects the hex of up to length bytes on its row. */
        private void show(long offset, int length) {
            try {
                showFrom(offset);
            } catch (IOException e) {
                statusLabel.setText(e.getMessage());
                return;
            }
            // mark changes only after the page loaded, so a failed read keeps the previous search
            // position.
            mark = offset;
            // The page starts at the offset's row, so the bytes are on the first line after the
            // ten characters of the offset column.
            int column = (int) (offset - start);
            // Each byte takes three characters, two digits and a space.
            int first = 10 + column * 3;
            // The selection drops the last byte's trailing space, hence the minus 1, and is
            // clipped to the first row. Example: column 14, 16 bytes per row and length 4 selects
            // two bytes, from 52 to 57.
            textArea.select(first, first + Math.min(length, rowBytes - column) * 3 - 1);
            // Keeps the selection visible while focus stays on the field or button that started
            // the action.
            textArea.getCaret().setSelectionVisible(true);
        }
    }
}
