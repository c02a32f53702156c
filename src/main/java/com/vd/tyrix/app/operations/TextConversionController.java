/*
 * Converts the text encoding and line endings of the chosen local files in place. convert filters
 * the entries and builds a three-row form of combo boxes painted by LabelRenderer. On OK it hands
 * each file's bytes and the chosen options to TextFileConverter and writes back only the files
 * reported as changed. Read and write errors are collected per file instead of ending the loop, so
 * one bad file does not stop the rest. Afterwards the panels are refreshed, the status sink gets
 * the counts and any failures are shown together in one text dialog.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.LineEndingMode;
import com.vd.tyrix.operations.TextConversionOptions;
import com.vd.tyrix.operations.TextEncoding;
import com.vd.tyrix.operations.TextFileConverter;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Commands > Convert text...: asks for the source encoding (Auto or one), the target encoding and
 * the line endings, converts each chosen local file and writes it back only when its bytes
 * changed. The status bar says how many changed; files that fail are listed in a report.
 */
public final class TextConversionController {
    private final JFrame frame;
    private final AppDialogService dialogService;
    /**
     * Receives the summary line once a conversion finishes; nothing is sent to it when the dialog
     * is cancelled or no file qualifies.
     */
    private final Consumer<String> statusSink;
    /**
     * Run once after every file has been tried, so the panels show new sizes and dates even when
     * some files failed.
     */
    private final Runnable refreshPanels;

    public TextConversionController(JFrame frame, AppDialogService dialogService, Consumer<String> statusSink,
                                    Runnable refreshPanels) {
        this.frame = frame;
        this.dialogService = dialogService;
        this.statusSink = statusSink;
        this.refreshPanels = refreshPanels;
    }

    /**
     * Folders and entries that are not local files are left out.
     */
    public void convert(List<FileItem> items) {
        String title = I18n.tr("dialog.text_conversion_title");
        // Entries with a null path are dropped along with folders; three items of which one is a
        // folder give two files, and the status counts against those two.
        List<FileItem> files = items.stream().filter(item -> !item.directory() && item.path() != null).toList();
        if (files.isEmpty()) {
            dialogService.showMessage(frame, I18n.tr("error.text_conversion_no_files"), title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        JComboBox<TextEncoding> source = new JComboBox<>(TextEncoding.sourceValues());
        JComboBox<TextEncoding> target = new JComboBox<>(TextEncoding.targetValues());
        JComboBox<LineEndingMode> lineEndings = new JComboBox<>(LineEndingMode.values());
        // All three combos share one renderer class, which tells encodings from line-ending modes
        // by the value's type.
        for (JComboBox<?> combo : List.of(source, target, lineEndings)) {
            combo.setRenderer(new LabelRenderer());
        }
        // Two columns and any number of rows: each label and combo pair added below fills one row.
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 4));
        form.add(new JLabel(I18n.tr("dialog.text_conversion_source")));
        form.add(source);
        form.add(new JLabel(I18n.tr("dialog.text_conversion_target")));
        form.add(target);
        form.add(new JLabel(I18n.tr("dialog.text_conversion_line_endings")));
        form.add(lineEndings);
        // Any answer but OK, including closing the window, returns here before any file is read.
        if (JOptionPane.showConfirmDialog(frame, form, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The combos hold only these enum types, so the casts match; the options are built once,
        // so every file gets the same settings.
        TextConversionOptions options = new TextConversionOptions((TextEncoding) source.getSelectedItem(),
                (TextEncoding) target.getSelectedItem(), (LineEndingMode) lineEndings.getSelectedItem());
        int changed = 0;
        List<String> failures = new ArrayList<>();
        for (FileItem file : files) {
            try {
                // Each file is read whole into memory, and the converter decides whether its
                // output differs from the input.
                TextFileConverter.ConversionResult result = TextFileConverter.convert(Files.readAllBytes(file.path()), options);
                // Unchanged files are not rewritten, so they keep their modification time and do
                // not count as changed.
                if (result.changed()) {
                    Files.write(file.path(), result.bytes());
                    changed++;
                }
            } catch (IOException ex) {
                failures.add(I18n.tr("log.operation_failure_message", file.fileName(), ex.getMessage()));
            }
        }
        refreshPanels.run();
        // The message gets three numbers, for example 2 changed of 5 files with 1 failure; the
        // unchanged files are the rest.
        statusSink.accept(I18n.tr("status.text_conversion_done", changed, files.size(), failures.size()));
        if (!failures.isEmpty()) {
            // One failure per line, each built from the file name and the exception message.
            dialogService.showText(frame, String.join("\n", failures), title, JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Shows an encoding's label, or its charset name when it has none, and a line-ending mode's label. */
    private static final class LabelRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // A value that is not a TextEncoding is cast to LineEndingMode, and its lower-cased
            // name completes the key: a mode named LF would look up
            // dialog.text_conversion_line_endings_lf.
            String text = value instanceof TextEncoding encoding
                    ? encoding.hasLabelKey() ? I18n.tr(encoding.labelKey()) : encoding.displayName()
                    : I18n.tr("dialog.text_conversion_line_endings_" + ((LineEndingMode) value).name().toLowerCase(Locale.ROOT));
            // The translated text is passed in place of the value, so the default renderer only
            // paints a string.
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }
}
