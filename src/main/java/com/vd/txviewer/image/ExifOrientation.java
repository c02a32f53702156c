/*
 * Reads an EXIF orientation code from a file prefix, maps it to one of eight constants, and uses
 * that constant to size and redraw a decoded image upright. The constants must stay in code order,
 * because read indexes them by code and swapsSides compares ordinals. displayWidth and
 * displayHeight give the upright size, and apply uses them for the size of its new canvas.
 */
package com.vd.txviewer.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;

/**
 * The eight EXIF orientations (tag 0x0112), in the order of their codes 1 to 8: how a stored
 * image must be turned and mirrored to show upright.
 */
public enum ExifOrientation {
    NORMAL,
    FLIP_HORIZONTAL,
    ROTATE_180,
    FLIP_VERTICAL,
    TRANSPOSE,
    ROTATE_90,
    TRANSVERSE,
    ROTATE_270;

    /**
     * Reads the orientation from the first bytes of a JPEG or TIFF file; anything unreadable,
     * including a cut-off prefix, gives NORMAL.
     */
    public static ExifOrientation read(byte[] leadingFileBytes) {
        try {
            // Every failure, including a StackOverflowError, falls through to NORMAL, so callers
            // never need to handle an error here.
            ExifIFD0Directory directory = ImageMetadataReader.readMetadata(new ByteArrayInputStream(leadingFileBytes))
                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                int code = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                // Code 6 selects values()[5], which is ROTATE_90; codes outside 1 to 8, such as 0
                // or 9, give NORMAL.
                return code >= 1 && code <= 8 ? values()[code - 1] : NORMAL;
            }
        } catch (Exception | StackOverflowError ex) {
            return NORMAL;
        }
        return NORMAL;
    }

    private boolean swapsSides() {
        // The last four constants (codes 5 to 8) turn the image a quarter turn, so width and
        // height trade places: with ROTATE_90, a stored 4000 × 3000 image shows as 3000 × 4000.
        return ordinal() >= TRANSPOSE.ordinal();
    }

    public int displayWidth(int width, int height) {
        return swapsSides() ? height : width;
    }

    public int displayHeight(int width, int height) {
        return swapsSides() ? width : height;
    }

    /**
     * The image turned upright; NORMAL gives the same image back.
     */
    public BufferedImage apply(BufferedImage image) {
        if (this == NORMAL) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The arguments are m00, m10, m01, m11, m02, m12, so x' = m00·x + m01·y + m02 and y' =
        // m10·x + m11·y + m12; for ROTATE_90 on a 4 × 3 image, x' = 3 − y and y' = x, so the
        // stored top-left corner lands at the top-right of the 3 × 4 canvas.
        AffineTransform transform = switch (this) {
            case FLIP_HORIZONTAL -> new AffineTransform(-1, 0, 0, 1, width, 0);
            case ROTATE_180 -> new AffineTransform(-1, 0, 0, -1, width, height);
            case FLIP_VERTICAL -> new AffineTransform(1, 0, 0, -1, 0, height);
            case TRANSPOSE -> new AffineTransform(0, 1, 1, 0, 0, 0);
            case ROTATE_90 -> new AffineTransform(0, 1, -1, 0, height, 0);
            case TRANSVERSE -> new AffineTransform(0, -1, -1, 0, height, width);
            case ROTATE_270 -> new AffineTransform(0, -1, 1, 0, 0, width);
            // This case only makes the switch exhaustive; NORMAL has already returned above.
            case NORMAL -> new AffineTransform();
        };
        // The source's pixel type is kept except where the three-argument constructor cannot
        // rebuild it: that constructor rejects TYPE_CUSTOM, and an indexed type would get a
        // default palette instead of this image's palette.
        int type = image.getType() == BufferedImage.TYPE_CUSTOM || image.getColorModel() instanceof IndexColorModel
                ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage turned = new BufferedImage(displayWidth(width, height), displayHeight(width, height), type);
        Graphics2D graphics = turned.createGraphics();
        try {
            graphics.drawImage(image, transform, null);
        } finally {
            graphics.dispose();
        }
        return turned;
    }
}
