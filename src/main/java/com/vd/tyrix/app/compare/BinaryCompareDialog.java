/*
 * Builds a modeless dialog whose three-column table shows one page of two files' bytes, read
 * through a BinaryComparePageSource, and whose navigation buttons replace that page. Every move
 * goes through showPage. It stores the page, the current position and whether that position is a
 * difference, then refreshes the table, enables the paging buttons from the page's previous and
 * next flags, and updates the position label. Reads that fail while the dialog is open only put
 * the exception message in that label. Disposing the dialog, by the Close button, Escape or the
 * window's close, closes the source and runs the callback.
 */
package com.vd.tyrix.app.compare;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * The paged side-by-side hex view of two files: sixteen bytes a row, differing bytes marked on
 * both sides, first/previous/next/last page, go to offset, and previous/next difference. It opens
 * on the first difference. Closing it closes the page source and runs onClose.
 */
final class BinaryCompareDialog {
    /**
     * Shared with the page source so the row arithmetic in showPage matches the rows it returns.
     */
    private static final int BYTES_PER_ROW = SeekableFileBinaryComparePageSource.BYTES_PER_ROW;

    private final JDialog dialog;
    private final BinaryComparePageSource source;
    private final RowModel model = new RowModel();
    private final JTable table = new JTable(model);
    private final JLabel positionLabel = new JLabel(" ");
    private final JTextField offsetField = new JTextField(10);
    private final JButton firstButton = new JButton(I18n.tr("dialog.compare_files_first_page"));
    private final JButton previousButton = new JButton(I18n.tr("dialog.compare_files_previous_page"));
    private final JButton nextButton = new JButton(I18n.tr("dialog.compare_files_next_page"));
    private final JButton lastButton = new JButton(I18n.tr("dialog.compare_files_last_page"));
    /**
     * Null until the first showPage; the table model reports no rows while it is.
     */
    private BinaryComparePage page;
    /** The offset the view stands at: a page start, a gone-to offset or a found difference. */
    private long position;
    /**
     * True when position is a found difference; Next difference then searches from position + 1 so
     * it does not find the same byte again.
     */
    private boolean onDifference;

    private BinaryCompareDialog(JFrame owner, TextCompareService.CompareResult header, BinaryComparePageSource source,
                                Runnable onClose) {
        this.source = source;
        dialog = new JDialog(owner, I18n.tr("dialog.compare_files_title"), false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                source.close();
                onClose.run();
            }
        });
        // A monospaced font keeps the hex digits and characters of each row in fixed columns.
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, table.getFont().getSize()));
        table.getColumnModel().getColumn(0).setPreferredWidth(80);
        table.getColumnModel().getColumn(0).setMaxWidth(100);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(1200, 480));

        JPanel headerPanel = new JPanel(new GridLayout(0, 1, 0, 2));
        headerPanel.add(new JLabel(TextCompareDialog.describe(header.left())));
        headerPanel.add(new JLabel(TextCompareDialog.describe(header.right())));
        TextCompareService.BinaryComparison first = header.binaryComparison();
        // The header only mentions the first difference when the comparison found one.
        if (first.hasDifferenceOffset()) {
            headerPanel.add(new JLabel(I18n.tr("dialog.compare_files_first_difference", hex(first.firstDifferenceOffset()),
                    first.leftPreviewHex(), first.rightPreviewHex())));
        }

        JButton goButton = new JButton(I18n.tr("dialog.compare_files_go"));
        JButton previousDifference = new JButton(I18n.tr("dialog.compare_files_previous_difference"));
        JButton nextDifference = new JButton(I18n.tr("dialog.compare_files_next_difference"));
        JButton close = new JButton(I18n.tr("dialog.compare_files_close"));
        firstButton.addActionListener(event -> act(() -> showPage(source.readPage(0L), 0L, false, false)));
        // Previous and next move by the offsets the current page reports; showPage has already
        // disabled these buttons at either end.
        previousButton.addActionListener(event -> act(() -> showPage(source.readPage(page.previousPageOffset()),
                page.previousPageOffset(), false, false)));
        nextButton.addActionListener(event -> act(() -> showPage(source.readPage(page.nextPageOffset()),
                page.nextPageOffset(), false, false)));
        lastButton.addActionListener(event -> act(() -> {
            BinaryComparePage last = source.readLastPage();
            showPage(last, last.startOffset(), false, false);
        }));
        goButton.addActionListener(event -> act(this::goToOffset));
        offsetField.addActionListener(event -> act(this::goToOffset));
        previousDifference.addActionListener(event -> act(() -> showDifference(source.findPreviousDifference(position))));
        // Example: standing on a difference at 0x40, the search starts at 0x41. After going to
        // offset 0x40, which is not a difference, it starts at 0x40 itself and can find it.
        nextDifference.addActionListener(event -> act(() -> showDifference(
                source.findNextDifference(onDifference ? position + 1 : position))));
        close.addActionListener(event -> dialog.dispose());

        JPanel navigation = DialogUi.buttonRow(firstButton, previousButton, nextButton, lastButton,
                previousDifference, nextDifference);
        navigation.add(new JLabel(I18n.tr("dialog.compare_files_offset")));
        navigation.add(offsetField);
        navigation.add(goButton);
        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.add(navigation, BorderLayout.NORTH);
        center.add(scroll, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(positionLabel, BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(close), BorderLayout.EAST);
        dialog.setContentPane(DialogUi.contentPanel(headerPanel, center, footer));
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        DialogUi.applyDialogChrome(dialog);
    }

    static void show(JFrame owner, TextCompareService.CompareResult header, BinaryComparePageSource source,
                     Runnable onClose) throws IOException {
        BinaryCompareDialog view = new BinaryCompareDialog(owner, header, source, onClose);
        // Showing page 0 first sets page before anything can read it. When the files have no
        // difference, that page stays in view with a no-more-differences message.
        view.showPage(source.readPage(0L), 0L, false, false);
        view.showDifference(source.findNextDifference(0L));
        view.dialog.pack();
        view.dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(view.dialog);
        // The dialog is modeless, so this returns as soon as it is shown.
        view.dialog.setVisible(true);
    }

    /**
     * Accepts a decimal offset or a hexadecimal one with a 0x prefix; anything else, or a negative
     * value, only says so below the table.
     */
    private void goToOffset() throws IOException {
        String text = offsetField.getText().trim();
        long offset;
        try {
            // Examples: 100 gives 100, and 0x1F or 0X1f gives 31. A bare 0x, letters without the
            // prefix and overflowing numbers fail to parse and become -1. A minus sign parses but
            // is caught by the negative check.
            offset = text.toLowerCase(Locale.ROOT).startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
        } catch (NumberFormatException ex) {
            offset = -1L;
        }
        if (offset < 0L) {
            Toolkit.getDefaultToolkit().beep();
            positionLabel.setText(I18n.tr("dialog.compare_files_invalid_offset", text));
            return;
        }
        // The row holding the offset is selected, but the position is not treated as a difference.
        showPage(source.readPage(offset), offset, false, true);
    }

    private void showDifference(OptionalLong difference) throws IOException {
        if (difference.isEmpty()) {
            positionLabel.setText(I18n.tr("dialog.compare_files_no_more_differences", pageText()));
            return;
        }
        long offset = difference.getAsLong();
        showPage(source.readPage(offset), offset, true, true);
    }

    private void showPage(BinaryComparePage shown, long newPosition, boolean difference, boolean selectPosition) {
        page = shown;
        position = newPosition;
        onDifference = difference;
        // Refreshing the data first matters because a full data change clears the table's
        // selection, which would undo the selection made below.
        model.fireTableDataChanged();
        firstButton.setEnabled(shown.hasPrevious());
        previousButton.setEnabled(shown.hasPrevious());
        nextButton.setEnabled(shown.hasNext());
        lastButton.setEnabled(shown.hasNext());
        // Example: a page starting at 0x100 and a position of 0x135 give 0x35 / 16 = row 3. A
        // position outside the returned rows skips the selection and scrolls to the top instead.
        int row = (int) ((newPosition - shown.startOffset()) / BYTES_PER_ROW);
        if (selectPosition && row >= 0 && row < shown.rows().size()) {
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        } else {
            table.scrollRectToVisible(table.getCellRect(0, 0, true));
        }
        positionLabel.setText(difference ? I18n.tr("dialog.compare_files_difference_at", hex(newPosition), pageText())
                : pageText());
    }

    private String pageText() {
        // The page's start and end offsets in hex, then both files' sizes in decimal.
        return I18n.tr("dialog.compare_files_page", hex(page.startOffset()), hex(page.endOffset()),
                String.valueOf(page.leftSize()), String.valueOf(page.rightSize()));
    }

    private void act(PageAction action) {
        try {
            action.run();
        } catch (IOException ex) {
            // IOExceptions from reads are shown below the table instead of escaping the listener.
            positionLabel.setText(ex.getMessage());
        }
    }

    private static String hex(long offset) {
        // Zero-padded uppercase hex of at least eight digits, for example 255 gives 000000FF.
        return String.format("%08X", offset);
    }

    /**
     * One side of a row as HTML: the hex bytes, then the printable characters, with differing
     * positions marked; positions the side lacks stay blank.
     */
    private static String cell(byte[] bytes, boolean[] differences) {
        StringBuilder hex = new StringBuilder("<html>");
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < BYTES_PER_ROW; index++) {
            // A side shorter than a full row gets three blanks per missing byte, matching the
            // width of two digits and a space.
            if (index >= bytes.length) {
                hex.append("&nbsp;&nbsp;&nbsp;");
                continue;
            }
            int value = bytes[index] & 0xFF;
            // The characters < and & are escaped, and space becomes a non-breaking space, so the
            // HTML neither breaks nor collapses them. Other bytes outside 0x20 to 0x7E show as a
            // dot, so 0x41 shows as A and 0x0A as a dot.
            String character = value == '<' ? "&lt;" : value == '&' ? "&amp;" : value == ' ' ? "&nbsp;"
                    : value >= 0x20 && value < 0x7F ? String.valueOf((char) value) : ".";
            // Both sides are marked from the same differences array, so a differing byte is
            // highlighted on both; positions past its end count as equal.
            boolean differs = index < differences.length && differences[index];
            hex.append(mark(String.format("%02X", value), differs)).append("&nbsp;");
            text.append(mark(character, differs));
        }
        return hex.append("&nbsp;").append(text).append("</html>").toString();
    }

    private static String mark(String text, boolean differs) {
        return differs ? "<span style='background-color:#ff9c9c'>" + text + "</span>" : text;
    }

    @FunctionalInterface
    private interface PageAction {
        void run() throws IOException;
    }

    /** Columns: row offset, left bytes, right bytes. */
    private final class RowModel extends AbstractTableModel {
        /**
         * The model reads the page field on each call, so fireTableDataChanged in showPage is all
         * it takes to refresh it.
         */
        @Override
        public int getRowCount() {
            return page == null ? 0 : page.rows().size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return I18n.tr(List.of("dialog.compare_files_offset_column", "dialog.compare_files_left_column",
                    "dialog.compare_files_right_column").get(column));
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            BinaryComparePage.Row row = page.rows().get(rowIndex);
            return switch (column) {
                case 0 -> hex(row.offset());
                case 1 -> cell(row.leftBytes(), row.differences());
                default -> cell(row.rightBytes(), row.differences());
            };
        }
    }
}
