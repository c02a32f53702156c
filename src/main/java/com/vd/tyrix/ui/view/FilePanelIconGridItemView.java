package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.IntFunction;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * The icon view: the panel's items in rows of cells, left to right, each a thumbnail (or the
 * entry's icon while there is none) over the name. The cells are drawn by the panel's own cell
 * renderer, so the cursor and marks look as in the table.
 */
final class FilePanelIconGridItemView extends JComponent implements FilePanelItemView, Scrollable {
    static final int THUMBNAIL_SIZE = 96;
    private static final int CELL_WIDTH = 124;
    private static final int CELL_HEIGHT = 126;

    private final List<FileItem> items;
    private final IntFunction<JLabel> cellRenderer;
    private final ThumbnailProvider thumbnails;
    private final CellRendererPane rendererPane = new CellRendererPane();
    private final Runnable repaintCallback = this::repaint;

    /**
     * Gives image thumbnails for the cells, loaded in the background.
     */
    interface ThumbnailProvider {
        /**
         * The thumbnail, or null while it loads or when there is none; loadedCallback runs on the
         * event thread once it is ready.
         */
        Icon thumbnailFor(FileItem item, int maxWidth, int maxHeight, Runnable loadedCallback);

        /**
         * Drops the loads asked for before, since other items are now in sight.
         */
        void visibleItemsChanged();
    }

    FilePanelIconGridItemView(List<FileItem> items, IntFunction<JLabel> cellRenderer, ThumbnailProvider thumbnails) {
        this.items = items;
        this.cellRenderer = cellRenderer;
        this.thumbnails = thumbnails;
        add(rendererPane);
        setOpaque(true);
        setFocusable(true);
        // Tab is left to the window, which switches panels.
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * The items were replaced or sorted: the grid is laid out again.
     */
    void itemsChanged() {
        revalidate();
        visibleItemsChanged();
    }

    void visibleItemsChanged() {
        thumbnails.visibleItemsChanged();
        repaint();
    }

    /**
     * The index of the cell at the point, or -1 outside the cells.
     */
    int indexAt(Point point) {
        int columns = columns();
        int column = point.x / CELL_WIDTH;
        if (point.x < 0 || point.y < 0 || column >= columns) {
            return -1;
        }
        int index = point.y / CELL_HEIGHT * columns + column;
        return index < items.size() ? index : -1;
    }

    @Override
    public int itemCount() {
        return items.size();
    }

    @Override
    public FileItem itemAt(int viewIndex) {
        return items.get(viewIndex);
    }

    @Override
    public int verticalStep() {
        return columns();
    }

    @Override
    public int horizontalStep() {
        return 1;
    }

    @Override
    public int pageStep() {
        return columns() * Math.max(1, getVisibleRect().height / CELL_HEIGHT);
    }

    @Override
    public void repaintViewIndex(int viewIndex) {
        if (viewIndex >= 0) {
            repaint(cellRect(viewIndex));
        }
    }

    @Override
    public void scrollToViewIndex(int viewIndex) {
        if (viewIndex >= 0) {
            scrollRectToVisible(cellRect(viewIndex));
        }
    }

    @Override
    public int dropViewIndex(TransferHandler.TransferSupport support) {
        return indexAt(support.getDropLocation().getDropPoint());
    }

    @Override
    public Dimension getPreferredSize() {
        int columns = columns();
        return new Dimension(CELL_WIDTH, (items.size() + columns - 1) / columns * CELL_HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Rectangle clip = graphics.getClipBounds();
        graphics.setColor(UIManager.getColor("Table.background"));
        graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
        int columns = columns();
        int last = Math.min(items.size(), ((clip.y + clip.height) / CELL_HEIGHT + 1) * columns) - 1;
        for (int index = clip.y / CELL_HEIGHT * columns; index <= last; index++) {
            JLabel cell = cellRenderer.apply(index);
            Icon thumbnail = thumbnails.thumbnailFor(items.get(index), THUMBNAIL_SIZE, THUMBNAIL_SIZE, repaintCallback);
            if (thumbnail != null) {
                cell.setIcon(thumbnail);
            }
            cell.setHorizontalAlignment(SwingConstants.CENTER);
            cell.setVerticalAlignment(SwingConstants.BOTTOM);
            cell.setHorizontalTextPosition(SwingConstants.CENTER);
            cell.setVerticalTextPosition(SwingConstants.BOTTOM);
            Rectangle bounds = cellRect(index);
            rendererPane.paintComponent(graphics, cell, this, bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, true);
        }
    }

    /**
     * The size a table asks for, so that the window divides alike in both view modes.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(450, 400);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return CELL_HEIGHT / 4;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Math.max(CELL_HEIGHT, visibleRect.height);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * A short grid fills the viewport, so that clicks and drops below the cells reach it.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport viewport && viewport.getHeight() > getPreferredSize().height;
    }

    private int columns() {
        int width = getParent() instanceof JViewport viewport ? viewport.getWidth() : getWidth();
        return Math.max(1, width / CELL_WIDTH);
    }

    private Rectangle cellRect(int index) {
        int columns = columns();
        return new Rectangle(index % columns * CELL_WIDTH, index / columns * CELL_HEIGHT, CELL_WIDTH, CELL_HEIGHT);
    }
}
