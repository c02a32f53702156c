package com.vd.tyrix.app.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The program's message and question dialogs.
 */
public class AppDialogService {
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
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(560, 260));
        JOptionPane.showMessageDialog(parent, scroll, title, messageType);
    }

    public boolean confirm(Component parent, String message, String title) {
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Asks for a line of text; null when the user cancels.
     */
    public String prompt(Component parent, String message, String title, int messageType) {
        return JOptionPane.showInputDialog(parent, message, title, messageType);
    }

    /**
     * Asks for a file to open, starting in directory (null: the chooser's default) and offering
     * the filter's files when one is given. Returns null when the user cancels.
     */
    public Path chooseOpenFile(Component parent, String title, Path directory, FileFilter filter) {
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
        if (!SwingUtilities.isEventDispatchThread()) {
            char[][] answer = new char[1][];
            try {
                SwingUtilities.invokeAndWait(() -> answer[0] = promptPassword(parent, title, message, fieldLabel));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            } catch (InvocationTargetException ex) {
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
        JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                field.requestFocusInWindow();
            }
        };
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getPassword() : null;
    }
}
