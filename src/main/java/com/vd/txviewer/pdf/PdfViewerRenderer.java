/*
 * Accepts file sources that look like PDF and builds a viewer pane from the whole document held in
 * memory. createComponent rejects a declared size above maxBytes, then reads at most maxBytes + 1
 * bytes so an undeclared oversize is still caught. It loads the bytes with PDFBox and enters a
 * password prompt loop when the document is encrypted. The PDDocument is closed if building the
 * pane fails; otherwise it goes to the pane.
 */
package com.vd.txviewer.pdf;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Registers the bundled PDF viewer for probed PDF content.
 */
public final class PdfViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {

    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, used both for the declared size check and for the bytes
     * read.
     */
    static final int DEFAULT_MAX_BYTES = 64 * 1024 * 1024;

    private final int maxBytes;

    /**
     * Creates the PDF renderer with a conservative 64 MiB source limit.
     */
    public PdfViewerRenderer() {
        this(DEFAULT_MAX_BYTES);
    }

    PdfViewerRenderer(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        this.maxBytes = maxBytes;
    }

    /**
     * Returns the stable renderer id.
     */
    @Override
    public String id() {
        return "pdf";
    }

    /**
     * Returns the default display name.
     */
    @Override
    public String displayName() {
        return "PDF";
    }

    /**
     * Returns a lightweight type-specific priority.
     */
    @Override
    public int priority() {
        return 89;
    }

    /**
     * Supports local or streamed files detected or named as PDF.
     */
    @Override
    public boolean supports(ViewerProbe probe) {
        // A "pdf" extension, a detected application/pdf type or a "%PDF-" start of the sample is
        // enough, tried in that order.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        if (extension.equals("pdf")) {
            return true;
        }
        String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
        return detectedType.equals("application/pdf") || hasPdfHeader(probe.sample());
    }

    /**
     * Loads the PDF bounded by the configured byte limit.
     */
    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // The too-large failures here and in readBounded sit outside the try below, so they reach
        // the caller without the load_failed wrapping.
        if (context.source().size().isPresent() && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.pdf.too_large"));
        }
        byte[] bytes = readBounded(context.source().openInput(), context.messages().text("txviewer.pdf.too_large"));
        try {
            PDDocument document = loadDocument(bytes, context);
            // The document stays open only once the pane exists; on any failure finally closes it.
            boolean success = false;
            try {
                JComponent component = new TxPdfViewerPane(document, context.settings(), context.messages());
                success = true;
                return component;
            } finally {
                if (!success) {
                    document.close();
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Every load or pane failure, including a refused password, gets the load_failed text.
            // safeMessage turns a null or blank cause message into "", which leaves a trailing
            // space.
            throw new IOException(context.messages().text("txviewer.pdf.load_failed") + " " + safeMessage(ex), ex);
        }
    }

    /**
     * Only InvalidPasswordException leads to prompting; other load errors propagate.
     */
    private static PDDocument loadDocument(byte[] bytes, ViewerContext context) throws IOException {
        try {
            return Loader.loadPDF(bytes);
        } catch (InvalidPasswordException ex) {
            return loadPasswordProtectedDocument(bytes, context, ex);
        }
    }

    private static PDDocument loadPasswordProtectedDocument(
            byte[] bytes,
            ViewerContext context,
            InvalidPasswordException initialFailure) throws IOException {
        // Each rejected attempt replaces lastFailure, so the password_required error carries the
        // latest rejection as its cause.
        InvalidPasswordException lastFailure = initialFailure;
        // Null for the first prompt, then the password_invalid text on every retry.
        String retryMessage = null;
        while (true) {
            char[] password = context.promptForPassword(context.source().displayName(), retryMessage);
            // A cancelled (null) or empty entry is the only way out of the loop other than a
            // successful load or a non-password error.
            if (password == null || password.length == 0) {
                throw new IOException(context.messages().text("txviewer.pdf.password_required"), lastFailure);
            }
            try {
                return Loader.loadPDF(bytes, new String(password));
            } catch (InvalidPasswordException ex) {
                lastFailure = ex;
                retryMessage = context.messages().text("txviewer.pdf.password_invalid");
            } finally {
                // Zeroes the char array after each attempt, whether the load succeeded or threw.
                Arrays.fill(password, '\0');
            }
        }
    }

    /**
     * Reads one byte past the cap so that length > maxBytes signals oversize. With the default, a
     * 67,108,864-byte file passes and one byte more fails. The stream is closed here in every
     * case.
     */
    private byte[] readBounded(InputStream input, String tooLargeMessage) throws IOException {
        try (InputStream source = input) {
            byte[] bytes = source.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException(tooLargeMessage);
            }
            return bytes;
        }
    }

    /**
     * Needs at least five sample bytes matching the ASCII signature "%PDF-".
     */
    private static boolean hasPdfHeader(byte[] sample) {
        return sample != null
                && sample.length >= 5
                && sample[0] == '%'
                && sample[1] == 'P'
                && sample[2] == 'D'
                && sample[3] == 'F'
                && sample[4] == '-';
    }

    private static String safeMessage(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? ""
                : throwable.getMessage();
    }
}
