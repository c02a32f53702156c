/*
 * A Swing panel that shows a PDFBox document one page at a time as an image, with a toolbar, a
 * page counter and a message line. Every way of moving, whether the arrow buttons, Page Up and
 * Page Down, go to page, zoom or a search hit, ends in showPage, which alone changes the current
 * page and redraws the image, the counter and the zoom label. Search lowercases the query and
 * walks the pages in a ring from the current one. Page text is extracted only when a search first
 * reaches that page, and then kept in pageTexts.
 */
package com.vd.txviewer.pdf;

import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Shows one page of a PDF at a time, rendered with PDFBox at a zoom level, with go to page and a
 * case-insensitive text search over the pages. Owns the document and closes it.
 */
final class TxPdfViewerPane extends JPanel implements AutoCloseable {
    /**
     * Zoom steps in percent; zoomIndex starts at 3, which is 100, and the render scale is the
     * percent divided by 100, so 150 renders at 1.5.
     */
    private static final int[] ZOOM_PERCENTS = {25, 50, 75, 100, 125, 150, 200, 300, 400};

    private final PDDocument document;
    private final PDFRenderer renderer;
    private final ViewerMessages messages;
    /**
     * One slot per page, so its length is the page count used by every bounds check; a slot stays
     * null until pageText fills it.
     */
    private final String[] pageTexts;
    private final JLabel pageView = new JLabel();
    private final JTextField pageField = new JTextField(4);
    private final JTextField findField = new JTextField(14);
    private final JLabel zoomLabel = new JLabel();
    private final JLabel pageStatus = new JLabel();
    private final JLabel status = new JLabel(" ");
    /**
     * Zero-based index of the page shown, so the counter reads index + 1.
     */
    private int page;
    private int zoomIndex = 3;
    /**
     * Trimmed, lowercased query of the previous search; searching the same text again starts one
     * page later so the page shown is not found again.
     */
    private String lastQuery = "";

    TxPdfViewerPane(PDDocument document, ViewerSettings settings, ViewerMessages messages) {
        super(new BorderLayout());
        this.document = document;
        this.messages = messages;
        renderer = new PDFRenderer(document);
        pageTexts = new String[document.getNumberOfPages()];
        JPanel bar = ViewerActionBar.panel();
        bar.add(new JLabel(messages.text("txviewer.pdf.go_to_page")));
        bar.add(pageField);
        pageField.addActionListener(event -> goToPage());
        bar.add(ViewerActionBar.button(messages.text("txviewer.pdf.go"), this::goToPage));
        bar.add(ViewerActionBar.button("\u25c0", () -> showPage(page - 1)));
        bar.add(ViewerActionBar.button("\u25b6", () -> showPage(page + 1)));
        bar.add(ViewerActionBar.separator());
        bar.add(ViewerActionBar.button(messages.text("txviewer.pdf.zoom_out"), () -> zoom(-1)));
        bar.add(ViewerActionBar.button(messages.text("txviewer.pdf.zoom_in"), () -> zoom(1)));
        bar.add(zoomLabel);
        bar.add(ViewerActionBar.separator());
        bar.add(new JLabel(messages.text("txviewer.pdf.find")));
        bar.add(findField);
        findField.addActionListener(event -> findNext());
        bar.add(ViewerActionBar.button(messages.text("txviewer.pdf.find_next"), this::findNext));
        pageView.setHorizontalAlignment(SwingConstants.CENTER);
        JScrollPane scroll = new JScrollPane(pageView);
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 12, 2));
        statusBar.add(pageStatus);
        statusBar.add(status);
        add(bar, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        bindKey(KeyEvent.VK_PAGE_UP, "previousPage", () -> showPage(page - 1));
        bindKey(KeyEvent.VK_PAGE_DOWN, "nextPage", () -> showPage(page + 1));
        // Rendering first gives pageView its preferred size; for a document with no pages showPage
        // returns at once and the view stays empty.
        showPage(0);
        Dimension pageSize = pageView.getPreferredSize();
        // The image plus a 24 px margin, capped at 1000 by 640: an image 612 by 792 px gives 636
        // by 640.
        scroll.setPreferredSize(new Dimension(Math.min(pageSize.width + 24, 1000), Math.min(pageSize.height + 24, 640)));
    }

    @Override
    public void close() throws IOException {
        document.close();
    }

    /**
     * Shows the page at the current zoom and clears the last message; an index outside the
     * document keeps the page shown.
     */
    private void showPage(int index) {
        // Out-of-range indexes, such as previous on the first page, return before anything
        // changes, so the current message also stays.
        if (index < 0 || index >= pageTexts.length) {
            return;
        }
        page = index;
        status.setText(" ");
        pageStatus.setText(messages.text("txviewer.pdf.page_status", index + 1, pageTexts.length));
        zoomLabel.setText(messages.text("txviewer.pdf.zoom", ZOOM_PERCENTS[zoomIndex]));
        try {
            // Clearing the text removes a render_failed message left by an earlier page before the
            // new image is set.
            pageView.setText(null);
            // Unchecked exceptions from rendering are handled like IOException, so a page that
            // cannot be drawn shows the message and leaves the pane working.
            pageView.setIcon(new ImageIcon(renderer.renderImage(index, ZOOM_PERCENTS[zoomIndex] / 100f)));
        } catch (IOException | RuntimeException e) {
            pageView.setIcon(null);
            pageView.setText(messages.text("txviewer.pdf.render_failed"));
        }
    }

    private void zoom(int step) {
        // Clamped at both ends: at index 8 (400), zoom(1) gives min(8, 9) = 8, so the zoom stays
        // at 400 and the page is redrawn.
        zoomIndex = Math.max(0, Math.min(ZOOM_PERCENTS.length - 1, zoomIndex + step));
        showPage(page);
    }

    private void goToPage() {
        try {
            // The field takes a one-based number; "0", text, or a number above the page count all
            // fall through to the message naming the count.
            int number = Integer.parseInt(pageField.getText().trim());
            if (number >= 1 && number <= pageTexts.length) {
                showPage(number - 1);
                return;
            }
        } catch (NumberFormatException e) {
            // Reported below like a number out of range.
        }
        status.setText(messages.text("txviewer.pdf.invalid_page", pageTexts.length));
    }

    /**
     * Searches from the page shown, or from the page after it when the same text was found
     * before, wrapping around the end.
     */
    private void findNext() {
        String query = findField.getText().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return;
        }
        // If "tax" was just found on index 4, searching "tax" again starts at 5, while a new query
        // starts at 4 and may match the page shown.
        int start = query.equals(lastQuery) ? page + 1 : page;
        // Recorded even when nothing matches, so the next identical search also starts after the
        // current page.
        lastQuery = query;
        for (int offset = 0; offset < pageTexts.length; offset++) {
            // The modulo wraps: with 10 pages and start 8 the order is 8, 9, 0 … 7, and start 10
            // from the last page becomes 0.
            int index = (start + offset) % pageTexts.length;
            if (pageText(index).contains(query)) {
                showPage(index);
                // Set after showPage, because showPage clears the message line.
                status.setText(messages.text("txviewer.pdf.found", index + 1));
                return;
            }
        }
        status.setText(messages.text("txviewer.pdf.not_found"));
    }

    /** A page's text in lower case, extracted once; a page that cannot be read counts as empty. */
    private String pageText(int index) {
        // Extracted once per page; a failure is stored as "", so that page is not read again and
        // never matches.
        if (pageTexts[index] == null) {
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                // PDFTextStripper counts pages from 1; setting both limits to index + 1 extracts
                // exactly one page.
                stripper.setStartPage(index + 1);
                stripper.setEndPage(index + 1);
                pageTexts[index] = stripper.getText(document).toLowerCase(Locale.ROOT);
            } catch (IOException e) {
                pageTexts[index] = "";
            }
        }
        return pageTexts[index];
    }

    private void bindKey(int keyCode, String name, Runnable action) {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys work while focus is in a child such as
        // the page or find field, and the shared name links the key to its action.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(keyCode, 0), name);
        getActionMap().put(name, new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }
}
