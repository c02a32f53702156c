/*
 * Shows a CSV or TSV file as a read-only Swing table. The file is read up to MAX_BYTES plus one
 * byte and decoded with the probe's charset, or UTF-8 when none is detected. The delimiter is then
 * chosen from the first line, and the text is parsed into up to MAX_ROWS plus one records. The
 * spare byte and the spare row are how createComponent learns that the input went past a limit.
 * detectDelimiter and parse are static and use only their arguments, so they can be called apart
 * from the Swing code.
 */
package com.vd.txviewer.table;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Shows CSV and TSV files as a table. The delimiter is guessed from the first line; quoted fields
 * may hold delimiters, doubled quotes and line breaks. Only the first rows and bytes are read.
 */
public final class DelimitedTableViewerRenderer implements ViewerRenderer {
    /**
     * 8 * 1024 * 1024 is 8,388,608 bytes; createComponent asks for one byte more so it can tell a
     * longer file from one of exactly this size.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_ROWS = 10_000;
    /**
     * DELIMITERS and DELIMITER_KEYS are parallel arrays, and the index from detectDelimiter picks
     * from both. A new delimiter needs an entry in each, and the entry at index 0 wins any tie.
     */
    private static final char[] DELIMITERS = {',', ';', '\t', '|'};
    private static final String[] DELIMITER_KEYS = {"comma", "semicolon", "tab", "pipe"};

    @Override
    public String id() {
        return "table";
    }

    @Override
    public String displayName() {
        return "Table";
    }

    @Override
    public int priority() {
        return 70;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Only files the probe marks as likely text qualify, and the extension must equal "csv" or
        // "tsv" exactly.
        return probe.sourceKind() == ViewerSourceKind.FILE && probe.likelyText()
                && Set.of("csv", "tsv").contains(probe.extension());
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        ViewerMessages messages = context.messages();
        byte[] bytes;
        try (InputStream input = context.source().openInput()) {
            // Up to 8,388,609 bytes are read, so a length above MAX_BYTES means the file goes on
            // past the limit.
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        boolean cut = bytes.length > MAX_BYTES;
        String text = new String(bytes, 0, Math.min(bytes.length, MAX_BYTES),
                context.probe().detectedCharset().orElse(StandardCharsets.UTF_8));
        int delimiter = detectDelimiter(text);
        // Asking for 10,001 rows lets a result longer than MAX_ROWS signal that more rows exist.
        List<List<String>> rows = parse(text, DELIMITERS[delimiter], MAX_ROWS + 1);
        boolean truncated = cut || rows.size() > MAX_ROWS;
        if (truncated && !rows.isEmpty()) {
            // The last row read may be cut off by the byte limit, or lie beyond the row limit.
            rows.remove(rows.size() - 1);
        }
        if (rows.isEmpty()) {
            return new JLabel(messages.text("txviewer.table.empty"), SwingConstants.CENTER);
        }
        // The column count is the widest row. For rows of 3 and 5 fields there are 5 columns, and
        // the last two cells of the shorter row are never set.
        int columns = rows.stream().mapToInt(List::size).max().orElse(0);
        DefaultTableModel model = new DefaultTableModel(rows.size(), columns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        String[] headers = new String[columns];
        for (int column = 0; column < columns; column++) {
            // Headers are numbered from 1, and the format comes from the message key.
            headers[column] = messages.text("txviewer.table.column", column + 1);
        }
        model.setColumnIdentifiers(headers);
        for (int row = 0; row < rows.size(); row++) {
            for (int column = 0; column < rows.get(row).size(); column++) {
                model.setValueAt(rows.get(row).get(column), row, column);
            }
        }
        JTable table = new JTable(model);
        // More than 8 columns turns off auto-resize, so the scroll pane scrolls sideways instead
        // of squeezing the columns.
        table.setAutoResizeMode(columns > 8 ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_ALL_COLUMNS);
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JScrollPane(table), BorderLayout.CENTER);
        // The summary counts rows after the extra row was removed, and it names the delimiter
        // through the key suffix at the same index.
        pane.add(new JLabel(messages.text(truncated ? "txviewer.table.summary_truncated" : "txviewer.table.summary",
                rows.size(), columns, messages.text("txviewer.table.delimiter_" + DELIMITER_KEYS[delimiter]))),
                BorderLayout.SOUTH);
        return pane;
    }

    /** Index into DELIMITERS of the one found most often in the first line; comma on a tie. */
    static int detectDelimiter(String text) {
        // Only the text before the first '\n' is counted, and quotes are not considered, so
        // delimiters inside quoted header fields count too. For "a;b;c,d" the comma count is 1 and
        // the semicolon count is 2, so index 1 is returned. Because the comparison is strict, a
        // line with none of the delimiters gives index 0.
        int lineEnd = text.indexOf('\n');
        String firstLine = lineEnd < 0 ? text : text.substring(0, lineEnd);
        int best = 0;
        long bestCount = 0;
        for (int index = 0; index < DELIMITERS.length; index++) {
            char delimiter = DELIMITERS[index];
            long count = firstLine.chars().filter(c -> c == delimiter).count();
            if (count > bestCount) {
                best = index;
                bestCount = count;
            }
        }
        return best;
    }

    /** Splits up to maxRows records; a blank line is no record. */
    static List<List<String>> parse(String text, char delimiter, int maxRows) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Reading stops as soon as maxRows records are complete, and the rest of the text is
        // ignored.
        for (int index = 0; index < text.length() && rows.size() < maxRows; index++) {
            char c = text.charAt(index);
            if (quoted) {
                // Inside quotes, a doubled quote adds one '"' and skips the second quote.
                if (c == '"' && index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                // A quote opens quoted mode anywhere in a field, and the text on both sides is
                // kept: a"b,c"d becomes the single field ab,cd.
                quoted = true;
            } else if (c == delimiter) {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                endRow(rows, row, field);
                row = new ArrayList<>();
            } else if (c != '\r') {
                field.append(c);
            }
        }
        // This flushes the last record when the text does not end with '\n', including a field
        // still inside an open quote, unless the row limit has already been reached.
        if (rows.size() < maxRows) {
            endRow(rows, row, field);
        }
        return rows;
    }

    private static void endRow(List<List<String>> rows, List<String> row, StringBuilder field) {
        // A blank line has no earlier fields and an empty field, so it adds no record. A line of
        // just "," gives the row ["", ""]. The field is cleared in either case.
        if (!row.isEmpty() || field.length() > 0) {
            row.add(field.toString());
            rows.add(row);
        }
        field.setLength(0);
    }
}
