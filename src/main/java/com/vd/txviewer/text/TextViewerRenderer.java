/*
 * Shows text a page at a time. Each page is pageBytes bytes plus up to three spare bytes, read
 * either from a range starting at the page or by skipping through a stream from the start. UTF-8
 * continuation bytes are trimmed at both page edges before decoding with the probe's charset, or
 * UTF-8 as the fallback. The page and pageLength fields hold the page on screen, and the
 * navigation buttons and findNext all work from them. The buttons call showPage through go, which
 * shows an I/O error in the status label instead of throwing.
 */
package com.vd.txviewer.text;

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
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.OptionalLong;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Shows text one page of {@link ViewerSettings#pageBytes()} bytes at a time, with find. */
public final class TextViewerRenderer implements ViewerRenderer {
    @Override
    public String id() {
        return "text";
    }

    @Override
    public String displayName() {
        return "Text";
    }

    @Override
    public int priority() {
        return 10;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Any file the probe marks as likely text qualifies, so CSV and TSV files match both this
        // renderer and the table renderer.
        return probe.sourceKind() == ViewerSourceKind.FILE && probe.likelyText();
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        TextPane pane = new TextPane(context);
        // The first page loads before the component is returned, so an I/O error here leaves
        // createComponent rather than going to the status label.
        pane.showPage(0);
        return pane;
    }

    private static final class TextPane extends JPanel implements ViewerFocusTarget {
        private final ViewerSource source;
        private final ViewerMessages messages;
        private final int pageBytes;
        private final Charset charset;
        private final JTextArea textArea = new JTextArea();
        private final JTextField findField = new JTextField(16);
        private final JLabel statusLabel = new JLabel(" ");
        /**
         * The zero-based index of the page on screen.
         */
        private long page;
        /**
         * Bytes that belong to the shown page itself, capped at pageBytes and not counting the
         * spare bytes.
         */
        private int pageLength;

        TextPane(ViewerContext context) {
            super(new BorderLayout());
            source = context.source();
            messages = context.messages();
            ViewerSettings settings = context.settings();
            pageBytes = settings.pageBytes();
            charset = context.probe().detectedCharset().orElse(StandardCharsets.UTF_8);
            JPanel bar = ViewerActionBar.panel();
            bar.add(ViewerActionBar.button(messages.text("txviewer.text.first"), () -> go(0)));
            // Previous stops at page 0.
            bar.add(ViewerActionBar.button(messages.text("txviewer.text.previous"), () -> go(Math.max(0, page - 1))));
            bar.add(ViewerActionBar.button(messages.text("txviewer.text.next"),
                    () -> go(hasPageAfter(page, pageLength) ? page + 1 : page)));
            // With an unknown size, lastPage returns the current page, so Last stays where it is.
            bar.add(ViewerActionBar.button(messages.text("txviewer.text.last"), () -> go(lastPage())));
            bar.add(ViewerActionBar.separator());
            bar.add(new JLabel(messages.text("txviewer.text.find")));
            bar.add(findField);
            // Pressing Enter in the find field runs the same search as the Find Next button.
            findField.addActionListener(event -> findNext());
            bar.add(ViewerActionBar.button(messages.text("txviewer.text.find_next"), this::findNext));
            bar.add(ViewerActionBar.separator());
            bar.add(new JLabel(messages.text("txviewer.text.encoding",
                    context.probe().effectiveDetectedCharsetDisplayName())));
            textArea.setEditable(false);
            textArea.setFont(new Font(settings.fontFamily(), Font.PLAIN, settings.fontSize()));
            textArea.setLineWrap(settings.textWrap());
            textArea.setBackground(Color.decode(settings.colors().backgroundHex()));
            textArea.setForeground(Color.decode(settings.colors().foregroundHex()));
            // The caret takes the foreground colour so it stays visible on the configured
            // background.
            textArea.setCaretColor(textArea.getForeground());
            add(bar, BorderLayout.NORTH);
            add(new JScrollPane(textArea), BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);
        }

        @Override
        public JComponent preferredFocusTarget() {
            return textArea;
        }

        void showPage(long index) throws IOException {
            // The page is read before any field changes, so a failed read leaves page, pageLength
            // and the text as they were.
            byte[] bytes = readPage(index);
            page = index;
            pageLength = Math.min(bytes.length, pageBytes);
            // from skips continuation bytes left over from the previous page. to moves past
            // pageLength over the rest of a letter that starts on this page. With pageBytes 4096
            // and a three-byte letter starting at byte 4095, to becomes 4098, and the next page's
            // from becomes 2.
            int from = letterStart(index, bytes, 0);
            int to = letterStart(index, bytes, pageLength);
            textArea.setText(new String(bytes, from, to - from, charset));
            textArea.setCaretPosition(0);
            // start is the page's absolute byte offset, so the status shows absolute offsets from
            // start + from to start + to.
            long start = index * pageBytes;
            OptionalLong size = source.size();
            statusLabel.setText(size.isPresent()
                    ? messages.text("txviewer.text.status_known", start + from, start + to, size.getAsLong())
                    : messages.text("txviewer.text.status_unknown", start + from, start + to));
        }

        private void go(long index) {
            try {
                showPage(index);
            } catch (IOException e) {
                statusLabel.setText(e.getMessage());
            }
        }

        /**
         * Range reads start at the page; streaming sources skip up to it. Three bytes more are read for a letter
         * across the page's end.
         */
        private byte[] readPage(long index) throws IOException {
            long offset = index * pageBytes;
            // supportsRangeRead is checked both to open the stream and to decide whether to skip.
            // InputStream.skipNBytes throws EOFException if the stream ends before the offset.
            try (InputStream input = source.supportsRangeRead() ? source.openInput(offset) : source.openInput()) {
                if (!source.supportsRangeRead()) {
                    input.skipNBytes(offset);
                }
                return input.readNBytes(pageBytes + 3);
            }
        }

        /**
         * Where the first letter at or after the page's byte at starts: a UTF-8 letter across a page border belongs
         * to the page that holds its first byte, so its continuation bytes (three at most) end that page and are
         * skipped at the start of the next.
         */
        private int letterStart(long index, byte[] bytes, int at) {
            int start = at;
            // Nothing is skipped at the very start of the file, and nothing for charsets other
            // than UTF-8. At most three bytes are checked, without going past the array's end. A
            // byte with (b & 0xC0) == 0x80 has the 10xxxxxx pattern of a UTF-8 continuation byte.
            while ((index > 0 || at > 0) && StandardCharsets.UTF_8.equals(charset)
                    && start < Math.min(bytes.length, at + 3) && (bytes[start] & 0xC0) == 0x80) {
                start++;
            }
            return start;
        }

        /** With an unknown size, only a full page can have one after it. */
        private boolean hasPageAfter(long index, int length) {
            OptionalLong size = source.size();
            // With a known size of 8192 and pageBytes 4096, page 0 has a page after it (4096 <
            // 8192) but page 1 does not (8192 < 8192 is false).
            return size.isPresent() ? (index + 1) * pageBytes < size.getAsLong() : length == pageBytes;
        }

        private long lastPage() {
            OptionalLong size = source.size();
            // (size - 1) / pageBytes: a size of 8192 with pageBytes 4096 gives page 1. A size of 0
            // gives -1 / 4096 = 0 by Java's truncating division, and max keeps it at 0 in any
            // case.
            return size.isPresent() ? Math.max(0, (size.getAsLong() - 1) / pageBytes) : page;
        }

        /** Searches from the selection to the end of the page, then the following pages. */
        private void findNext() {
            // Both the query and the text are lowercased with Locale.ROOT, which makes the match
            // case-insensitive and independent of the user's locale.
            String query = findField.getText().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) {
                return;
            }
            try {
                long index = page;
                int length = pageLength;
                String text = textArea.getText();
                // The search starts at the end of the selection, so pressing Find Next again moves
                // past the last hit. With no selection this is the caret position.
                int from = textArea.getSelectionEnd();
                while (true) {
                    int hit = text.toLowerCase(Locale.ROOT).indexOf(query, from);
                    if (hit >= 0) {
                        // Only the page that holds the hit is loaded into the view. hit is an
                        // index into text decoded the same way showPage decodes it, so select
                        // lands on the match.
                        if (index != page) {
                            showPage(index);
                        }
                        textArea.select(hit, hit + query.length());
                        textArea.getCaret().setSelectionVisible(true);
                        return;
                    }
                    // When the size is unknown, a page shorter than pageBytes ends the search.
                    if (!hasPageAfter(index, length)) {
                        break;
                    }
                    // Each later page is a fresh readPage call. For a streaming source, every such
                    // read skips again from the start of the stream.
                    byte[] bytes = readPage(++index);
                    length = Math.min(bytes.length, pageBytes);
                    int start = letterStart(index, bytes, 0);
                    text = new String(bytes, start, letterStart(index, bytes, length) - start, charset);
                    from = 0;
                }
                statusLabel.setText(messages.text("txviewer.text.not_found"));
            } catch (IOException e) {
                statusLabel.setText(e.getMessage());
            }
        }
    }
}
