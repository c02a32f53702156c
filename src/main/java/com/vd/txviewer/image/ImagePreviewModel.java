package com.vd.txviewer.image;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * A decoded image, already turned upright, with the metadata panel's rows.
 *
 * @param image the image to show
 * @param metadata section title to rows (label to value), in display order; empty sections are left out
 */
record ImagePreviewModel(BufferedImage image, Map<String, Map<String, String>> metadata) {
}
