/*
 * A Swing panel built from a SqliteDatabasePreview: a header counts data and schema objects, and
 * without data objects a centred message replaces the rest. Otherwise a single-selection list of
 * data objects sits beside tabs for rows and schema. Each selection asks the preview for that
 * object's SqliteTablePreview, and show replaces the row model, the schema text and the status
 * line. Selecting the first entry at the end of the constructor fills these before the panel is
 * displayed.
 */
package com.vd.txviewer.sqlite;

import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the tables and views of a loaded SQLite preview; the selected one shows its first rows
 * and its schema (with the indexes and triggers on it).
 */
final class TxSqliteViewerPane extends JPanel {
    private final ViewerMessages messages;
    private final int maxRows;
    /**
     * Overriding isCellEditable keeps the shown rows read-only.
     */
    private final DefaultTableModel rowsModel = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTextArea schemaText = new JTextArea();
    private final JLabel selectedLabel = new JLabel(" ");

    TxSqliteViewerPane(SqliteDatabasePreview preview, ViewerSettings settings, ViewerMessages messages, int maxRows) {
        super(new BorderLayout());
        this.messages = messages;
        this.maxRows = maxRows;
        add(new JLabel(messages.text("txviewer.sqlite.summary", preview.dataObjects().size(),
                preview.schemaObjects().size())), BorderLayout.NORTH);
        if (preview.dataObjects().isEmpty()) {
            add(new JLabel(messages.text("txviewer.sqlite.empty"), SwingConstants.CENTER), BorderLayout.CENTER);
            return;
        }
        // Only data objects are listed; schema objects appear in this pane only as the count in
        // the header.
        JList<SqliteObject> objects = new JList<>(preview.dataObjects().toArray(new SqliteObject[0]));
        objects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane objectsScroll = new JScrollPane(objects);
        objectsScroll.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.sqlite.tables")));
        schemaText.setEditable(false);
        schemaText.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(messages.text("txviewer.sqlite.rows"), new JScrollPane(new JTable(rowsModel)));
        tabs.addTab(messages.text("txviewer.sqlite.schema"), new JScrollPane(schemaText));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, objectsScroll, tabs);
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);
        add(selectedLabel, BorderLayout.SOUTH);
        objects.addListSelectionListener(event -> {
            // The selected value is null while the selection is cleared, and then the views keep
            // their last content.
            if (objects.getSelectedValue() != null) {
                show(preview.previewFor(objects.getSelectedValue()));
            }
        });
        // Setting the selection fires the listener above, so the first object's rows and schema
        // are loaded here.
        objects.setSelectedIndex(0);
    }

    /** A failed object shows its error instead of the row count, and still its schema. */
    private void show(SqliteTablePreview preview) {
        List<List<Object>> rows = preview.rows();
        Object[][] cells = new Object[rows.size()][];
        for (int row = 0; row < cells.length; row++) {
            // Each cell becomes display text through cellText, so the table holds strings and
            // markers instead of raw values.
            cells[row] = rows.get(row).stream().map(this::cellText).toArray();
        }
        // setDataVector replaces data and column headers together, so switching to a table with
        // other columns resets the columns.
        rowsModel.setDataVector(cells, preview.columns().toArray());
        schemaText.setText(preview.schema());
        // Moves the caret to the start so the schema shows from its top instead of where setText
        // leaves it.
        schemaText.setCaretPosition(0);
        // The type is compared ignoring case, so "view" and "VIEW" both choose the view message.
        String key = preview.object().type().equalsIgnoreCase("view")
                ? "txviewer.sqlite.selected_view" : "txviewer.sqlite.selected_table";
        // A failed object shows its name and raw error text; otherwise the last argument is either
        // the "first rows" text with maxRows, when truncated, or the row count again.
        selectedLabel.setText(preview.failed() ? preview.object().name() + ": " + preview.error()
                : messages.text(key, preview.object().name(), rows.size(),
                        preview.truncated() ? messages.text("txviewer.sqlite.first_rows", maxRows) : rows.size()));
    }

    private String cellText(Object value) {
        if (value == null) {
            return messages.text("txviewer.sqlite.null_value");
        }
        // A 16-byte blob shows the binary message with 16, while other values show their toString.
        return value instanceof byte[] bytes ? messages.text("txviewer.sqlite.binary_value", bytes.length) : value.toString();
    }
}
