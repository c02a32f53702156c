/*
 * Builds the line view from a finished text compare. show wraps a RowModel over the compare result
 * in a JTable and frames it with header labels built by describe and a footer with the difference
 * count. RowRenderer colours each cell by asking the table's model for that row's kind, so it only
 * works on a table whose model is a RowModel.
 */
package com.vd.tyrix.app.compare;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The side-by-side line view of two text files: one row per aligned line pair, coloured by kind,
 * with both files' path, size and kind above and the difference count below. Escape closes it.
 */
final class TextCompareDialog {
    /**
     * Background colours for the three kinds of differing row; equal rows use the table's own
     * background instead.
     */
    private static final Color DIFFERENT = new Color(255, 240, 170);
    private static final Color LEFT_ONLY = new Color(255, 200, 200);
    private static final Color RIGHT_ONLY = new Color(200, 240, 200);

    private TextCompareDialog() {
    }

    static void show(JFrame owner, TextCompareService.CompareResult result) {
        // The false makes the dialog non-modal, so show returns right after setVisible and the
        // main window stays usable while the view is open.
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.compare_files_title"), false);
        JTable table = new JTable(new RowModel(result));
        // A monospaced font at the table's current size keeps the characters of the left and right
        // text lined up.
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, table.getFont().getSize()));
        // Registered for Object.class because AbstractTableModel reports Object as the class of
        // every column, so this one renderer colours all four columns.
        table.setDefaultRenderer(Object.class, new RowRenderer());
        // Columns 0 and 2 hold line numbers and are capped at 60 pixels, so the two text columns
        // get the rest of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setMaxWidth(60);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(1000, 520));

        JPanel header = new JPanel(new GridLayout(1, 2, 10, 0));
        header.add(new JLabel(describe(result.left())));
        header.add(new JLabel(describe(result.right())));
        JButton close = new JButton(I18n.tr("dialog.compare_files_close"));
        close.addActionListener(event -> dialog.dispose());
        JPanel footer = new JPanel(new GridLayout(1, 2));
        footer.add(new JLabel(I18n.tr("status.compare_files_differences", result.differenceCount())));
        footer.add(DialogUi.buttonRow(close));
        dialog.setContentPane(DialogUi.contentPanel(header, scroll, footer));
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        DialogUi.applyDialogChrome(dialog);
        // pack sizes the dialog to its content first, then it is centred on the owner, and
        // fitToScreen runs last so it works from the final size and position.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * The kind key is the enum constant's name lowercased with Locale.ROOT, so the key is the same
     * under any default locale.
     */
    static String describe(TextCompareService.CompareDocument document) {
        return I18n.tr("dialog.compare_files_side", document.displayPath(),
                FileFormatters.formatSize(document.sizeBytes()),
                I18n.tr("dialog.compare_files_kind_" + document.kind().name().toLowerCase(Locale.ROOT)));
    }

    /** Columns: left line number, left text, right line number, right text; 0 shows as blank. */
    private static final class RowModel extends AbstractTableModel {
        private final TextCompareService.CompareResult result;

        private RowModel(TextCompareService.CompareResult result) {
            this.result = result;
        }

        @Override
        public int getRowCount() {
            return result.rows().size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            // Even columns (0 and 2) are the "#" number columns; column 1 takes the left file's
            // path as its title and column 3 the right file's.
            return column % 2 == 0 ? "#" : (column == 1 ? result.left() : result.right()).displayPath();
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            TextCompareService.Row row = result.rows().get(rowIndex);
            return switch (column) {
                case 0 -> row.leftLineNumber() == 0 ? "" : String.valueOf(row.leftLineNumber());
                case 1 -> row.leftText();
                case 2 -> row.rightLineNumber() == 0 ? "" : String.valueOf(row.rightLineNumber());
                default -> row.rightText();
            };
        }

        /**
         * The renderer calls this with the view row index, which matches the model index only
         * because the table has no row sorter.
         */
        private TextCompareService.RowKind kind(int rowIndex) {
            return result.rows().get(rowIndex).kind();
        }
    }

    private static final class RowRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Selected cells keep the selection colours that the superclass just set.
            if (!isSelected) {
                // The switch has no default, so a new RowKind constant fails to compile until it
                // gets a colour here.
                Color background = switch (((RowModel) table.getModel()).kind(row)) {
                    case EQUAL -> table.getBackground();
                    case DIFFERENT -> DIFFERENT;
                    case LEFT_ONLY -> LEFT_ONLY;
                    case RIGHT_ONLY -> RIGHT_ONLY;
                };
                // The renderer component is reused for every cell, so both colours are set on each
                // unselected cell; otherwise a colour left over from an earlier cell, such as a
                // selection foreground, would carry over.
                component.setBackground(background);
                component.setForeground(table.getForeground());
            }
            return component;
        }
    }
}
