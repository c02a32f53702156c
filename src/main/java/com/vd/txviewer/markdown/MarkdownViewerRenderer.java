/*
 * Reads up to 8 MiB of a Markdown file, decodes it with the detected charset or UTF-8, and builds
 * both a plain text area and a CommonMark-to-HTML rendering, placed as two cards of one
 * CardLayout. Toggle buttons in a ButtonGroup switch the cards, and the find field and button
 * search whichever of the two views is showing, reporting the result in the status line.
 */
package com.vd.txviewer.markdown;

import com.vd.tyrix.settings.model.MarkdownViewerColors;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/** Shows a Markdown file as its text or rendered to HTML, with find in the shown view. */
public final class MarkdownViewerRenderer implements ViewerRenderer {
    /**
     * 8 MiB limit on the file, checked before anything is decoded.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    @Override
    public String id() {
        return "markdown";
    }

    @Override
    public String displayName() {
        return "Markdown";
    }

    @Override
    public int priority() {
        return 70;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Only files probed as likely text whose extension is exactly md or markdown are accepted.
        return probe.sourceKind() == ViewerSourceKind.FILE && probe.likelyText()
                && (probe.extension().equals("md") || probe.extension().equals("markdown"));
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        ViewerMessages messages = context.messages();
        byte[] bytes;
        try (InputStream input = context.source().openInput()) {
            // Reading one byte past the limit tells a file of exactly 8 MiB from a larger one
            // without reading the rest of the stream.
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) {
            throw new IOException(messages.text("txviewer.markdown.too_large"));
        }
        String text = new String(bytes, context.probe().detectedCharset().orElse(StandardCharsets.UTF_8));
        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font(context.settings().fontFamily(), Font.PLAIN, context.settings().fontSize()));
        JEditorPane rendered = new JEditorPane("text/html", toHtml(text, context.settings().markdownColors()));
        rendered.setEditable(false);

        CardLayout cards = new CardLayout();
        JPanel views = new JPanel(cards);
        // The first card added is the one shown, which matches the rendered toggle starting out
        // selected.
        views.add(new JScrollPane(rendered), "rendered");
        views.add(new JScrollPane(textArea), "text");
        JLabel status = new JLabel(messages.text("txviewer.markdown.status"));
        JTextField findField = new JTextField(16);
        // isShowing is true only for the component on the visible card, so find targets the
        // rendered page or the text area according to the current view.
        Runnable findNext = () -> status.setText(messages.text(find(rendered.isShowing() ? rendered : textArea,
                findField.getText()) ? "txviewer.markdown.found" : "txviewer.markdown.not_found"));
        findField.addActionListener(event -> findNext.run());

        JPanel bar = ViewerActionBar.panel();
        ButtonGroup group = new ButtonGroup();
        for (String view : new String[] {"rendered", "text"}) {
            JToggleButton button = new JToggleButton(messages.text("txviewer.markdown." + view), view.equals("rendered"));
            button.addActionListener(event -> cards.show(views, view));
            group.add(button);
            bar.add(button);
        }
        bar.add(ViewerActionBar.separator());
        bar.add(new JLabel(messages.text("txviewer.markdown.find")));
        bar.add(findField);
        bar.add(ViewerActionBar.button(messages.text("txviewer.markdown.find_next"), findNext));
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(bar, BorderLayout.NORTH);
        pane.add(views, BorderLayout.CENTER);
        pane.add(status, BorderLayout.SOUTH);
        return pane;
    }

    /** CommonMark HTML in a page styled with the Markdown colours. */
    static String toHtml(String markdown, MarkdownViewerColors colors) {
        // A new parser and renderer are built on every call.
        String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        // The colour strings are pasted into the CSS as they are, so they must already be valid
        // CSS colour values.
        return "<html><head><style>body { font-family: sans-serif; padding: 8px; background: "
                + colors.backgroundHex() + "; color: " + colors.textHex() + "; } h1, h2, h3, h4 { color: "
                + colors.headingHex() + "; } a { color: " + colors.linkHex() + "; } code, pre { background: "
                + colors.codeBackgroundHex() + "; }</style></head><body>" + body + "</body></html>";
    }

    /** Selects the next case-insensitive match after the selection, wrapping to the start once. */
    private static boolean find(JTextComponent target, String query) {
        if (query.isEmpty()) {
            return false;
        }
        try {
            // Both the document text and the query are lowercased with the root locale, which
            // makes the comparison case-insensitive.
            String content = target.getDocument().getText(0, target.getDocument().getLength()).toLowerCase(Locale.ROOT);
            String needle = query.toLowerCase(Locale.ROOT);
            // Searching from the end of the current selection makes repeated finds move forward;
            // if nothing follows, the search starts again from 0.
            int hit = content.indexOf(needle, target.getSelectionEnd());
            hit = hit < 0 ? content.indexOf(needle) : hit;
            if (hit < 0) {
                return false;
            }
            target.select(hit, hit + needle.length());
            // Makes the selection visible even though focus stays in the find field.
            target.getCaret().setSelectionVisible(true);
            return true;
        } catch (BadLocationException e) {
            return false;
        }
    }
}
