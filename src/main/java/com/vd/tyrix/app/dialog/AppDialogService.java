/*
 * Wraps JOptionPane and JFileChooser to show messages, confirmations, text prompts, file choosers
 * and a password prompt; each returns null or false when the user cancels. The directory compare
 * window builds a table over the result's rows, with a sorter whose filter can hide rows that are
 * not differences. After the user confirms, synchronize hands a DirectorySyncPlan to the caller's
 * handler. MODIFIED_FORMAT and describe turn each side's entry into a table cell. Every dialog
 * here blocks until it closes, except the compare window, which returns as soon as it is shown;
 * promptPassword may be called from any thread.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareResult;
import com.vd.tyrix.operations.DirectoryCompareRow;
import com.vd.tyrix.operations.DirectoryCompareSummary;
import com.vd.tyrix.operations.DirectoryEntrySnapshot;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The program's message and question dialogs.
 */
public class AppDialogService {
    /**
     * Formats timestamps in the machine's own zone, so a value that carries no zone, such as an
     * Instant, can be shown as local time.
     */
    private static final DateTimeFormatter MODIFIED_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * messageType is a JOptionPane message type.
     */
    public void showMessage(Component parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    /**
     * Shows a long text, such as an operation report, in a scrolling area.
     */
    public void showText(Component parent, String text, String title, int messageType) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        // Moves the caret to the start so the view opens on the first line of the report.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        // The fixed preferred size keeps a long report from stretching the dialog past 560 by 260
        // pixels; the scroll bars reach the rest.
        scroll.setPreferredSize(new Dimension(560, 260));
        JOptionPane.showMessageDialog(parent, scroll, title, messageType);
    }

    public boolean confirm(Component parent, String message, String title) {
        // Only OK counts as agreement; Cancel and closing the window both give false.
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Asks for a line of text; null when the user cancels.
     */
    public String prompt(Component parent, String message, String title, int messageType) {
        // OK with an empty field returns an empty string rather than null.
        return JOptionPane.showInputDialog(parent, message, title, messageType);
    }

    /**
     * Asks for a file to open, starting in directory (null: the chooser's default) and offering
     * the filter's files when one is given. Returns null when the user cancels.
     */
    public Path chooseOpenFile(Component parent, String title, Path directory, FileFilter filter) {
        // A null directory lets JFileChooser open in its default folder.
        JFileChooser chooser = new JFileChooser(directory == null ? null : directory.toFile());
        chooser.setDialogTitle(title);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    /**
     * Asks where to save, offering suggested: an absolute path opens its folder, a bare name is
     * offered in the chooser's default folder. Returns null when the user cancels.
     */
    public Path chooseSaveFile(Component parent, String title, Path suggested) {
        // The chooser opens in its default folder; setSelectedFile below moves it to an absolute
        // suggestion's folder and puts the name in the name field.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if (suggested != null) {
            chooser.setSelectedFile(suggested.toFile());
        }
        return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    /**
     * Asks for a password; null when the user cancels. Off the event thread it waits there for the
     * answer, so workers may call it too.
     */
    public char[] promptPassword(Component parent, String title, String message, String fieldLabel) {
        // Off the event thread the method calls itself again through invokeAndWait; the one-slot
        // array carries the answer out of the lambda, which may not assign to a local variable.
        if (!SwingUtilities.isEventDispatchThread()) {
            char[][] answer = new char[1][];
            try {
                SwingUtilities.invokeAndWait(() -> answer[0] = promptPassword(parent, title, message, fieldLabel));
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and treats the interruption as a cancel.
                Thread.currentThread().interrupt();
                return null;
            } catch (InvocationTargetException ex) {
                // An exception thrown while the dialog ran is passed on to the calling worker,
                // unwrapped from InvocationTargetException.
                throw new IllegalStateException(ex.getCause());
            }
            return answer[0];
        }
        JPasswordField field = new JPasswordField(24);
        JPanel fieldRow = new JPanel(new BorderLayout(6, 0));
        fieldRow.add(new JLabel(fieldLabel), BorderLayout.WEST);
        fieldRow.add(field, BorderLayout.CENTER);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.add(new JLabel(message), BorderLayout.NORTH);
        content.add(fieldRow, BorderLayout.CENTER);
        // Overriding selectInitialValue gives the password field the focus when the dialog opens,
        // instead of the OK button.
        JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                field.requestFocusInWindow();
            }
        };
        // The dialog from createDialog is modal, so setVisible blocks until the user closes it;
        // dispose then frees the window.
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        // getValue is the Integer OK_OPTION only when OK was pressed; closing the window leaves
        // another value or null, and equals called on the constant handles null.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getPassword() : null;
    }

    /**
     * Shows a directory compare in a window that is not modal: the rows with both sides and their
     * status, the summary, a filter for differences, Synchronize in either direction and
     * Recompare. A sync runs the plan built from the result once the user confirms its changes;
     * the window closes when syncHandler says the sync started, and before a recompare.
     */
    public void showDirectoryCompareResult(JFrame parent, DirectoryCompareResult result,
                                           Predicate<DirectorySyncPlan> syncHandler, Runnable recompareHandler) {
        // The model and the filter both read this list; the filter receives model row indexes, so
        // rows.get matches the right row even while the table is sorted.
        List<DirectoryCompareRow> rows = result.rows();
        String[] columns = {
                I18n.tr("dialog.directory_compare_column_path"),
                I18n.tr("dialog.directory_compare_column_left"),
                I18n.tr("dialog.directory_compare_column_status"),
                I18n.tr("dialog.directory_compare_column_right")
        };
        JTable table = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return columns.length;
            }

            @Override
            public String getColumnName(int column) {
                return columns[column];
            }

            @Override
            public Object getValueAt(int rowIndex, int column) {
                DirectoryCompareRow row = rows.get(rowIndex);
                // Column 0 is the relative path, 1 the left entry, 2 the translated status and 3
                // the right entry.
                return switch (column) {
                    case 0 -> row.relativePath();
                    case 1 -> describe(row.left());
                    case 2 -> I18n.tr(row.status().labelKey());
                    default -> describe(row.right());
                };
            }
        });
        // The sorter lets a click on a header sort the rows; it also carries the differences
        // filter.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);
        RowFilter<TableModel, Integer> differences = new RowFilter<>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                // The identifier is the model row index, so the filter keeps exactly the rows
                // whose status counts as a difference.
                return rows.get(entry.getIdentifier()).status().difference();
            }
        };
        JCheckBox differencesOnly = new JCheckBox(I18n.tr("dialog.directory_compare_differences_only"));
        // A null filter shows every row again.
        differencesOnly.addActionListener(event -> sorter.setRowFilter(differencesOnly.isSelected() ? differences : null));

        DirectoryCompareSummary summary = result.summary();
        // Zero rows and one column stacks the header lines, each as wide as the dialog.
        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        // The roots line is capped at 760 pixels, the table's preferred width, so long paths
        // cannot widen the window.
        header.add(DialogUi.cappedWidthLabel(I18n.tr("dialog.directory_compare_roots",
                result.leftRoot().displayPath(), result.rightRoot().displayPath()), 760));
        header.add(new JLabel(I18n.tr("dialog.directory_compare_summary", summary.totalRows(), summary.differences(),
                summary.onlyLeft(), summary.onlyRight(), summary.different(), summary.typeConflicts(),
                summary.inaccessible(), summary.equal())));
        header.add(differencesOnly);

        // false makes the window not modal: setVisible below returns at once and the main window
        // stays usable.
        JDialog dialog = new JDialog(parent, I18n.tr("dialog.directory_compare_title"), false);
        JButton toRight = new JButton(I18n.tr("dialog.directory_compare_sync_to_right"));
        // Each click builds a fresh plan from the same result; the boolean picks the direction,
        // true for the button that syncs toward the right.
        toRight.addActionListener(event -> synchronize(dialog, DirectorySyncPlan.fromCompare(result, true), syncHandler));
        JButton toLeft = new JButton(I18n.tr("dialog.directory_compare_sync_to_left"));
        toLeft.addActionListener(event -> synchronize(dialog, DirectorySyncPlan.fromCompare(result, false), syncHandler));
        JButton recompare = new JButton(I18n.tr("dialog.directory_compare_recompare"));
        // The window is disposed before the handler runs, so it is gone before the new comparison
        // starts.
        recompare.addActionListener(event -> {
            dialog.dispose();
            recompareHandler.run();
        });
        JButton close = new JButton(I18n.tr("dialog.directory_compare_close"));
        close.addActionListener(event -> dialog.dispose());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(760, 380));
        dialog.setContentPane(DialogUi.contentPanel(header, scroll, DialogUi.buttonRow(toRight, toLeft, recompare, close)));
        // Escape does what Close does.
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        FocusSupport.installDialogFocus(dialog, () -> table);
        DialogUi.applyDialogChrome(dialog);
        // Pack first, then center on the parent, then fitToScreen, so the clamp works on the final
        // size and place.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Only a plan with changes reaches the handler, and only after the user confirms it; a handler
     * that returns false leaves the window open so the user can try again.
     */
    private void synchronize(JDialog dialog, DirectorySyncPlan plan, Predicate<DirectorySyncPlan> syncHandler) {
        DirectorySyncPlan.Summary summary = plan.summary();
        String title = I18n.tr("operation.sync.title");
        // A plan with zero changes only shows a message; the handler is never called.
        if (summary.changes() == 0) {
            showMessage(dialog, I18n.tr("dialog.directory_sync_nothing"), title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The && short-circuits: when the user cancels, the handler is not asked and the window
        // stays open.
        if (confirm(dialog, I18n.tr("dialog.directory_sync_confirm", plan.sourceRoot().displayPath(),
                plan.targetRoot().displayPath(), summary.changes(), summary.deletions()), title)
                && syncHandler.test(plan)) {
            dialog.dispose();
        }
    }

    /**
     * A compared entry as "Folder", or its size and modified time; blank when the side lacks it.
     */
    private static String describe(DirectoryEntrySnapshot entry) {
        // A null side means the path exists only on the other side, so its cell is blank.
        if (entry == null) {
            return "";
        }
        // A file's cell is its formatted size, two spaces, then its modified time in the
        // yyyy-MM-dd HH:mm:ss pattern.
        return entry.directory() ? I18n.tr("dialog.directory_compare_folder")
                : FileFormatters.formatSize(entry.sizeBytes()) + "  " + MODIFIED_FORMAT.format(entry.modifiedAt());
    }
}
