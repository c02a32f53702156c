/*
 * Shows a decoded image in a scrollable, zoomable canvas next to a read-only metadata text panel,
 * under a toolbar that buildBars rebuilds whenever the context switches into edit mode. Every edit
 * goes through apply, which pushes the current image on the undo stack, clears redo and shows the
 * result; undo and redo move images between the two stacks. The field saved holds the image last
 * read or written, and a reference comparison with the canvas image decides whether closing must
 * ask first. Saving writes the canvas image, then moves saved forward and tells the context that a
 * file changed.
 */
package com.vd.txviewer.image;

import com.vd.txviewer.ViewerCloseGuard;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Shows an image with zoom and a metadata panel; in edit mode (or after Edit on a local image of a
 * writable format) it turns, flips, resizes, crops and adjusts the image with undo and redo, and
 * saves over the original or under a new name.
 */
final class TxImageViewerPane extends JPanel implements ViewerCloseGuard, ViewerFocusTarget {
    /**
     * Factor for one zoom-in or zoom-out click: zooming in from 1.0 gives 1.25, then 1.5625.
     */
    private static final double ZOOM_STEP = 1.25;

    private final ViewerMessages messages;
    private final ImageCanvas canvas = new ImageCanvas();
    private final JPanel bars = new JPanel();
    private final JScrollPane metadataPanel;
    /**
     * Holds whole earlier images, newest on top: apply and redo push the image they replace, and
     * any new edit clears the redo stack.
     */
    private final Deque<BufferedImage> undo = new ArrayDeque<>();
    private final Deque<BufferedImage> redo = new ArrayDeque<>();
    /**
     * Not final because startEditing swaps in an edit-mode copy of the context, and buildBars
     * reads its edit flag.
     */
    private ViewerContext context;
    /**
     * Compared by reference with the canvas image, so an edit that produces an equal but new image
     * still counts as unsaved.
     */
    private BufferedImage saved;
    /**
     * These three buttons stay null until buildBars runs in edit mode, so updateButtons may only
     * be called once edit mode is on.
     */
    private JButton undoButton;
    private JButton redoButton;
    private JButton cropButton;
    /**
     * Set once the user accepts the metadata-loss warning, so each pane asks that question at most
     * once.
     */
    private boolean metadataWarningShown;

    TxImageViewerPane(ImagePreviewModel preview, ViewerContext context) {
        super(new BorderLayout());
        this.context = context;
        messages = context.messages();
        saved = preview.image();
        canvas.image = preview.image();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : preview.metadata().entrySet()) {
            // Every section except the first gets a leading newline, which leaves a blank line
            // between sections; rows are indented by two spaces as "label: value".
            text.append(text.length() == 0 ? "" : "\n").append(section.getKey()).append('\n');
            section.getValue().forEach((label, value) ->
                    text.append("  ").append(label).append(": ").append(value).append('\n'));
        }
        JTextArea metadataText = new JTextArea(text.toString());
        metadataText.setEditable(false);
        metadataPanel = new JScrollPane(metadataText);
        // The height of 0 does not matter, because BorderLayout's east region uses only the
        // preferred width and stretches the height.
        metadataPanel.setPreferredSize(new Dimension(300, 0));
        // Whether the panel starts visible comes from the stored settings, and the checkbox in
        // buildBars writes it back.
        metadataPanel.setVisible(context.settings().showImageMetadata());
        bars.setLayout(new BoxLayout(bars, BoxLayout.Y_AXIS));
        buildBars();
        add(bars, BorderLayout.NORTH);
        add(new JScrollPane(canvas), BorderLayout.CENTER);
        add(metadataPanel, BorderLayout.EAST);
    }

    @Override
    public JComponent preferredFocusTarget() {
        return canvas;
    }

    /** Asks before closing while the shown image differs from the last saved one. */
    @Override
    public boolean confirmViewerClose() {
        // Option 0 is discard, so Cancel or closing the dialog (-1) keeps the viewer open.
        return canvas.image == saved || ask(messages.text("txviewer.image.unsaved_changes_message"),
                "txviewer.image.unsaved_changes_title", JOptionPane.WARNING_MESSAGE,
                "txviewer.image.discard_changes", "option_pane.cancel") == 0;
    }

    private void buildBars() {
        // Clearing the panel first lets startEditing call this method again without adding a
        // second set of toolbars.
        bars.removeAll();
        JPanel view = ViewerActionBar.panel();
        // A zoom of 0 means fit-to-viewport.
        view.add(button("zoom_fit", () -> canvas.zoom(0)));
        // Steps from scale() rather than the raw zoom, so zooming in from fit starts at the fitted
        // scale, not at 0.
        view.add(button("zoom_in", () -> canvas.zoom(canvas.scale() * ZOOM_STEP)));
        view.add(button("zoom_out", () -> canvas.zoom(canvas.scale() / ZOOM_STEP)));
        JCheckBox showMetadata = new JCheckBox(messages.text("txviewer.image.show_metadata_panel"),
                metadataPanel.isVisible());
        showMetadata.addActionListener(event -> {
            metadataPanel.setVisible(showMetadata.isSelected());
            revalidate();
            context.persistSettings(context.settings().withShowImageMetadata(showMetadata.isSelected()));
        });
        view.add(showMetadata);
        // Edit is offered only outside edit mode, for a probe the edit support accepts and a
        // source that has a local file path.
        if (!context.imageEditMode() && ImageEditSupport.isEditableProbe(context.probe())
                && ImageEditSupport.localPath(context.source()).isPresent()) {
            view.add(ViewerActionBar.separator());
            view.add(button("edit", this::startEditing));
        }
        bars.add(view);
        if (context.imageEditMode()) {
            JPanel edit = ViewerActionBar.panel();
            // The same step method does both undo and redo, with the stacks passed in swapped
            // order.
            undoButton = button("undo", () -> step(undo, redo));
            redoButton = button("redo", () -> step(redo, undo));
            edit.add(undoButton);
            edit.add(redoButton);
            edit.add(ViewerActionBar.separator());
            edit.add(button("rotate_left", () -> apply(ExifOrientation.ROTATE_270::apply)));
            edit.add(button("rotate_right", () -> apply(ExifOrientation.ROTATE_90::apply)));
            edit.add(button("flip_horizontal", () -> apply(ExifOrientation.FLIP_HORIZONTAL::apply)));
            edit.add(button("flip_vertical", () -> apply(ExifOrientation.FLIP_VERTICAL::apply)));
            bars.add(edit);
            edit = ViewerActionBar.panel();
            edit.add(button("resize", this::resize));
            // The crop reads the canvas selection when the button is clicked; updateButtons keeps
            // the button disabled while there is no selection.
            cropButton = button("crop", () -> apply(image -> ImageEditSupport.crop(image, canvas.selection)));
            edit.add(cropButton);
            // Grayscale is the adjust operation with brightness and contrast at 0 and saturation
            // at -100.
            edit.add(button("grayscale", () -> apply(image -> ImageEditSupport.adjust(image, 0, 0, -100))));
            edit.add(button("adjust", this::adjust));
            edit.add(ViewerActionBar.separator());
            edit.add(button("overwrite", this::overwrite));
            edit.add(button("save_as", this::saveAs));
            bars.add(edit);
            // Sets the starting state of undo, redo and crop from the stacks and the selection.
            updateButtons();
        }
        // The toolbars are rebuilt after the pane may already be on screen, so they are laid out
        // again here.
        bars.revalidate();
    }

    /** Reads the image again at full size with an edit-mode context and shows the edit tools. */
    private void startEditing() {
        ViewerContext c = context;
        // A copy of the current context that differs only in the edit-mode flag, set to true.
        ViewerContext editContext = new ViewerContext(c.source(), c.probe(), c.settings(), c.messages(),
                c.settingsUpdater(), c.passwordPrompter(), c.playbackNavigation(), c.backgroundControl(), true,
                c.mutationCallback());
        try {
            // On a read failure the error dialog appears and context and saved stay as they were,
            // so the pane remains in view mode.
            saved = ImageViewerRenderer.readEditablePreview(editContext).image();
        } catch (IOException e) {
            ask(e.getMessage(), "txviewer.image.edit_error_title", JOptionPane.ERROR_MESSAGE, "option_pane.ok");
            return;
        }
        // The context is replaced only after a successful read, so buildBars below sees edit mode
        // and adds the edit toolbars.
        context = editContext;
        canvas.show(saved);
        buildBars();
    }

    private void apply(UnaryOperator<BufferedImage> operation) {
        // The image being replaced is pushed before the operation runs.
        undo.push(canvas.image);
        // A new edit makes the redo history invalid.
        redo.clear();
        canvas.show(operation.apply(canvas.image));
        updateButtons();
    }

    /** Undo takes from the undo stack and keeps the current image for redo; redo the other way. */
    private void step(Deque<BufferedImage> from, Deque<BufferedImage> to) {
        // An empty stack does nothing; the buttons are disabled in that case anyway.
        if (!from.isEmpty()) {
            to.push(canvas.image);
            canvas.show(from.pop());
            updateButtons();
        }
    }

    private void updateButtons() {
        undoButton.setEnabled(!undo.isEmpty());
        redoButton.setEnabled(!redo.isEmpty());
        // show() clears the selection, so after any edit, undo or redo the crop button turns off
        // until the next drag.
        cropButton.setEnabled(canvas.selection != null);
    }

    /** With the aspect kept, the side the user changed decides the other one. */
    private void resize() {
        // Example with the aspect kept on a 400 x 300 image: typing width 200 gives height
        // round(200 * 300 / 400) = 150. If both fields change, the width wins because it is
        // checked first.
        int width = canvas.image.getWidth();
        int height = canvas.image.getHeight();
        JTextField widthField = new JTextField(Integer.toString(width), 8);
        JTextField heightField = new JTextField(Integer.toString(height), 8);
        JCheckBox keepAspect = new JCheckBox(messages.text("txviewer.image.keep_aspect"), true);
        Object[] body = {messages.text("txviewer.image.width"), widthField, messages.text("txviewer.image.height"),
                heightField, keepAspect};
        if (ask(body, "txviewer.image.resize", JOptionPane.PLAIN_MESSAGE, "option_pane.ok",
                "option_pane.cancel") != 0) {
            return;
        }
        try {
            int newWidth = Integer.parseInt(widthField.getText().trim());
            int newHeight = Integer.parseInt(heightField.getText().trim());
            if (keepAspect.isSelected() && newWidth != width) {
                // Math.max keeps at least one pixel: a 400 x 3 image resized to width 1 gives
                // round(0.0075) = 0, which becomes 1.
                newHeight = (int) Math.max(1, Math.round((double) newWidth * height / width));
            } else if (keepAspect.isSelected() && newHeight != height) {
                newWidth = (int) Math.max(1, Math.round((double) newHeight * width / height));
            }
            // Rejects sizes that are zero, negative or above 48,000,000 pixels; the product is
            // computed in long so it cannot overflow int. Throwing NumberFormatException sends
            // this case to the same invalid-size message as unparsable text.
            if (newWidth <= 0 || newHeight <= 0 || (long) newWidth * newHeight > 48_000_000L) {
                throw new NumberFormatException();
            }
            // Copies into effectively final locals so the lambda below can capture them.
            int targetWidth = newWidth;
            int targetHeight = newHeight;
            apply(image -> ImageEditSupport.resize(image, targetWidth, targetHeight));
        } catch (NumberFormatException e) {
            ask(messages.text("txviewer.image.invalid_size"), "txviewer.image.edit_error_title",
                    JOptionPane.ERROR_MESSAGE, "option_pane.ok");
        }
    }

    private void adjust() {
        // Each slider runs from -100 to 100 and starts at 0, meaning no change.
        JSlider brightness = new JSlider(-100, 100, 0);
        JSlider contrast = new JSlider(-100, 100, 0);
        JSlider saturation = new JSlider(-100, 100, 0);
        Object[] body = {new JLabel(messages.text("txviewer.image.brightness")), brightness,
                new JLabel(messages.text("txviewer.image.contrast")), contrast,
                new JLabel(messages.text("txviewer.image.saturation")), saturation};
        if (ask(body, "txviewer.image.adjust", JOptionPane.PLAIN_MESSAGE, "option_pane.ok",
                "option_pane.cancel") == 0) {
            // The slider values are read only after OK, when apply runs the operation.
            apply(image -> ImageEditSupport.adjust(image, brightness.getValue(), contrast.getValue(),
                    saturation.getValue()));
        }
    }

    private void overwrite() {
        // Without a local path there is nothing to overwrite, and the button does nothing. Yes is
        // option 0.
        Path original = ImageEditSupport.localPath(context.source()).orElse(null);
        if (original != null && ask(messages.text("txviewer.image.overwrite_original_confirm"),
                "txviewer.image.confirm_title", JOptionPane.QUESTION_MESSAGE, "option_pane.yes",
                "option_pane.no") == 0) {
            save(original);
        }
    }

    private void saveAs() {
        Path original = ImageEditSupport.localPath(context.source()).orElse(null);
        // The chooser opens in the original file's folder with its name preselected; with a null
        // directory, JFileChooser starts in the user's default directory.
        JFileChooser chooser = new JFileChooser(original == null ? null : original.getParent().toFile());
        chooser.setDialogTitle(messages.text("txviewer.image.save_as"));
        if (original != null) {
            chooser.setSelectedFile(original.toFile());
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File target = chooser.getSelectedFile();
        // A target that already exists is replaced only after the user confirms.
        if (!target.exists() || ask(messages.text("txviewer.image.overwrite_confirm", target.getName()),
                "txviewer.image.confirm_title", JOptionPane.QUESTION_MESSAGE, "option_pane.yes",
                "option_pane.no") == 0) {
            save(target.toPath());
        }
    }

    /**
     * Warns once that embedded metadata is dropped, writes in the target extension's format (else
     * the original's), then tells the host that a file changed.
     */
    void save(Path target) {
        Path original = ImageEditSupport.localPath(context.source()).orElse(null);
        // The warning depends on whether the original file has embedded metadata, not on the
        // chosen target.
        if (!metadataWarningShown && original != null && ImageEditSupport.hasEmbeddedMetadata(original)) {
            if (ask(messages.text("txviewer.image.metadata_loss_warning"), "txviewer.image.metadata_loss_title",
                    JOptionPane.WARNING_MESSAGE, "option_pane.ok", "option_pane.cancel") != 0) {
                return;
            }
            metadataWarningShown = true;
        }
        // Per the method comment, the format comes from the target's extension, falling back to
        // the detected type of the original.
        String formatName = ImageEditSupport.formatName(target, context.probe().detectedType());
        try {
            // Both a null format and a write that returns false are turned into the same
            // unsupported-format error.
            if (formatName == null || !ImageEditSupport.write(canvas.image, formatName, target)) {
                throw new IOException(messages.text("txviewer.image.edit_unsupported_format"));
            }
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's toString is shown instead.
            ask(e.getMessage() == null ? e.toString() : e.getMessage(), "txviewer.image.save_error_title",
                    JOptionPane.ERROR_MESSAGE, "option_pane.ok");
            return;
        }
        // saved moves forward only after a successful write, so confirmViewerClose stops asking
        // only for images that were actually written.
        saved = canvas.image;
        context.notifyMutation();
    }

    private JButton button(String key, Runnable action) {
        return ViewerActionBar.button(messages.text("txviewer.image." + key), action);
    }

    /** A dialog with the given message keys as buttons; returns the chosen index, -1 when closed. */
    private int ask(Object body, String titleKey, int type, String... optionKeys) {
        // Each option key is turned into its text; the first option is the default and its index 0
        // is what callers test for. At least one key is needed.
        Object[] options = new Object[optionKeys.length];
        for (int index = 0; index < options.length; index++) {
            options[index] = messages.text(optionKeys[index]);
        }
        return JOptionPane.showOptionDialog(this, body, messages.text(titleKey), JOptionPane.DEFAULT_OPTION, type,
                null, options, options[0]);
    }

    /**
     * Paints the image centred at the zoom, or shrunk to the viewport when the zoom is 0 (fit); it
     * fills the viewport on each side where the image is smaller, so it stays centred. In
     * edit mode a mouse drag marks the crop area, kept in image pixels.
     */
    private final class ImageCanvas extends JComponent implements Scrollable {
        private BufferedImage image;
        /**
         * A zoom of 0 means fit; any other value is a scale factor kept between 0.05 and 16 by
         * zoom().
         */
        private double zoom;
        /**
         * In image pixels and clipped to the image bounds; null when nothing is selected.
         */
        private Rectangle selection;
        /**
         * Stays null outside edit mode, so mouseDragged ignores drags there.
         */
        private Point dragStart;

        ImageCanvas() {
            setFocusable(true);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    dragStart = context.imageEditMode() ? toImage(event.getPoint()) : null;
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    if (dragStart != null) {
                        Point end = toImage(event.getPoint());
                        // A Rectangle built from a point has zero size; add stretches it to
                        // include the end point in any drag direction. Intersecting it with the
                        // image bounds clips the area, and a drag wholly outside the image gives
                        // an empty rectangle, which clears the selection.
                        Rectangle area = new Rectangle(dragStart);
                        area.add(end);
                        area = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
                        selection = area.isEmpty() ? null : area;
                        updateButtons();
                        repaint();
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        void show(BufferedImage shown) {
            image = shown;
            selection = null;
            revalidate();
            repaint();
        }

        void zoom(double newZoom) {
            // Example: repeated zoom-outs from 0.06 give 0.048, which is clamped to 0.05; a value
            // of 0 is kept as fit.
            zoom = newZoom == 0 ? 0 : Math.max(0.05, Math.min(16, newZoom));
            revalidate();
            repaint();
        }

        double scale() {
            // Fit never enlarges: a 2000 x 1000 image in an 800 x 600 canvas gives min(1.0,
            // min(0.4, 0.6)) = 0.4, while a 200 x 100 image stays at 1.0.
            return zoom > 0 ? zoom : Math.min(1.0, Math.min(getWidth() / (double) image.getWidth(),
                    getHeight() / (double) image.getHeight()));
        }

        private Point offset() {
            double scale = scale();
            // Half of the free space on each axis, or 0 when the scaled image is larger than the
            // canvas, so large images start at the top-left corner.
            return new Point((int) Math.max(0, (getWidth() - image.getWidth() * scale) / 2),
                    (int) Math.max(0, (getHeight() - image.getHeight() * scale) / 2));
        }

        private Point toImage(Point point) {
            Point offset = offset();
            // Reverses the painting transform, subtracting the offset and then dividing by the
            // scale, so a press and a drag map to the same image pixels that paintComponent draws.
            return new Point((int) Math.round((point.x - offset.x) / scale()),
                    (int) Math.round((point.y - offset.y) / scale()));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            double scale = scale();
            Point offset = offset();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, offset.x, offset.y, (int) Math.round(image.getWidth() * scale),
                    (int) Math.round(image.getHeight() * scale), null);
            if (selection != null) {
                g.setColor(Color.YELLOW);
                // The outline is the image-pixel selection scaled back to screen pixels and
                // shifted by the centring offset.
                g.drawRect(offset.x + (int) (selection.x * scale), offset.y + (int) (selection.y * scale),
                        (int) (selection.width * scale), (int) (selection.height * scale));
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // At fit, the natural size is reported, but the two tracking methods below make the
            // viewport size the canvas to itself instead.
            double scale = zoom > 0 ? zoom : 1.0;
            return new Dimension((int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // One block scrolls one visible screen along the scroll axis, with 16 pixels as the
            // minimum.
            return Math.max(16, orientation == SwingConstants.VERTICAL ? visible.height : visible.width);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The canvas is stretched to the viewport while fitting, or when the viewport is wider
            // than the zoomed image; offset() then centres the image in the extra space.
            return zoom <= 0 || getParent().getWidth() > getPreferredSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return zoom <= 0 || getParent().getHeight() > getPreferredSize().height;
        }
    }
}
