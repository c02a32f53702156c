/*
 * Turns the decoded image, the probe, the source and the optional EXIF metadata into an ordered
 * map from localized section titles to ordered maps of localized row labels and values. build
 * fills six sections in a fixed order. put drops empty values, section drops empty sections, and
 * describe and directory turn missing metadata into null, so absent data simply disappears from
 * the panel.
 */
package com.vd.txviewer.image;

import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Builds the sections and rows of the image metadata panel. */
final class ImagePreviewMetadataBuilder {
    private ImagePreviewMetadataBuilder() {
    }

    /**
     * File and image rows come from the probe, the source and the decoded image; camera, capture,
     * location and rights rows from the EXIF directories of the metadata, which may be null. Rows
     * without a value and sections without rows are left out.
     */
    static Map<String, Map<String, String>> build(
            ViewerContext context,
            String formatName,
            int width,
            int height,
            int displayWidth,
            int displayHeight,
            Integer frameCount,
            BufferedImage orientedImage,
            Metadata metadata) {
        ViewerMessages messages = context.messages();
        // With null metadata every directory is null, and each describe call below then yields
        // null, so those rows are dropped.
        Directory ifd0 = directory(metadata, ExifIFD0Directory.class);
        Directory subIfd = directory(metadata, ExifSubIFDDirectory.class);
        // getFirstDirectoryOfType is asked for GpsDirectory, so the cast holds whenever the result
        // is non-null.
        GpsDirectory gps = (GpsDirectory) directory(metadata, GpsDirectory.class);
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();

        Map<String, String> file = new LinkedHashMap<>();
        put(file, messages, "name", context.probe().displayName());
        put(file, messages, "format", formatName);
        put(file, messages, "mime", context.probe().detectedType());
        // When the source reports no size, the row is left out; otherwise the size is grouped per
        // the default locale, for example "1,234,567 B" in an English locale.
        context.source().size().ifPresent(size ->
                put(file, messages, "size", NumberFormat.getIntegerInstance().format(size) + " B"));
        section(sections, messages, "file", file);

        Map<String, String> image = new LinkedHashMap<>();
        ColorModel colorModel = orientedImage.getColorModel();
        // The upright size comes first, and the stored size is shown only when they differ: a 4000
        // × 3000 file tagged ROTATE_90 shows 3000 × 4000 and also 4000 × 3000 as the original.
        put(image, messages, "dimensions", displayWidth + " \u00d7 " + displayHeight);
        if (width != displayWidth || height != displayHeight) {
            put(image, messages, "original_dimensions", width + " \u00d7 " + height);
        }
        put(image, messages, "orientation", describe(ifd0, ExifDirectoryBase.TAG_ORIENTATION));
        // The indexed test comes first because an IndexColorModel reports an RGB color space, so
        // the switch alone would call it RGB.
        put(image, messages, "color_model", colorModel instanceof IndexColorModel ? "Indexed"
                : switch (colorModel.getColorSpace().getType()) {
                    case ColorSpace.TYPE_GRAY -> "Gray";
                    case ColorSpace.TYPE_CMYK -> "CMYK";
                    default -> "RGB";
                });
        // The bit count is read from the oriented image, so it describes the pixels as held in
        // memory rather than as stored in the file.
        put(image, messages, "bits_per_pixel", Integer.toString(colorModel.getPixelSize()));
        put(image, messages, "alpha", messages.text(colorModel.hasAlpha() ? "txviewer.image.yes" : "txviewer.image.no"));
        // Only the horizontal resolution tag is shown, as its EXIF description.
        put(image, messages, "resolution", describe(ifd0, ExifDirectoryBase.TAG_X_RESOLUTION));
        // A null frame count, meaning the count was not supplied, leaves the frames row out.
        put(image, messages, "frames", frameCount == null ? null : frameCount.toString());
        section(sections, messages, "image", image);

        Map<String, String> camera = new LinkedHashMap<>();
        put(camera, messages, "make", describe(ifd0, ExifDirectoryBase.TAG_MAKE));
        put(camera, messages, "model", describe(ifd0, ExifDirectoryBase.TAG_MODEL));
        put(camera, messages, "lens", describe(subIfd, ExifDirectoryBase.TAG_LENS_MODEL));
        section(sections, messages, "camera", camera);

        Map<String, String> capture = new LinkedHashMap<>();
        String taken = describe(subIfd, ExifDirectoryBase.TAG_DATETIME_ORIGINAL);
        // When the original capture time is missing, the IFD0 modification date-time is used
        // instead.
        put(capture, messages, "date_time", taken != null ? taken : describe(ifd0, ExifDirectoryBase.TAG_DATETIME));
        put(capture, messages, "exposure_time", describe(subIfd, ExifDirectoryBase.TAG_EXPOSURE_TIME));
        put(capture, messages, "aperture", describe(subIfd, ExifDirectoryBase.TAG_FNUMBER));
        put(capture, messages, "iso", describe(subIfd, ExifDirectoryBase.TAG_ISO_EQUIVALENT));
        put(capture, messages, "focal_length", describe(subIfd, ExifDirectoryBase.TAG_FOCAL_LENGTH));
        put(capture, messages, "flash", describe(subIfd, ExifDirectoryBase.TAG_FLASH));
        section(sections, messages, "capture", capture);

        Map<String, String> location = new LinkedHashMap<>();
        // This yes/no row is filled whether or not GPS data exists, so the location section
        // normally appears even for images without GPS.
        put(location, messages, "gps_present", messages.text(gps != null ? "txviewer.image.yes" : "txviewer.image.no"));
        // getGeoLocation can return null when the GPS directory lacks usable coordinates, so
        // latitude and longitude are then skipped while altitude may still appear.
        GeoLocation geoLocation = gps == null ? null : gps.getGeoLocation();
        if (geoLocation != null) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale; six
            // decimals are kept.
            put(location, messages, "latitude", String.format(Locale.ROOT, "%.6f", geoLocation.getLatitude()));
            put(location, messages, "longitude", String.format(Locale.ROOT, "%.6f", geoLocation.getLongitude()));
        }
        put(location, messages, "altitude", describe(gps, GpsDirectory.TAG_ALTITUDE));
        section(sections, messages, "location", location);

        Map<String, String> rights = new LinkedHashMap<>();
        put(rights, messages, "copyright", describe(ifd0, ExifDirectoryBase.TAG_COPYRIGHT));
        put(rights, messages, "artist", describe(ifd0, ExifDirectoryBase.TAG_ARTIST));
        section(sections, messages, "rights", rights);
        // Because LinkedHashMap keeps insertion order, sections come out as file, image, camera,
        // capture, location, rights, and rows keep the order they were put.
        return sections;
    }

    private static Directory directory(Metadata metadata, Class<? extends Directory> type) {
        return metadata == null ? null : metadata.getFirstDirectoryOfType(type);
    }

    /** The tag's readable description, or null when the directory or the tag is missing. */
    private static String describe(Directory directory, int tag) {
        // Checking containsTag first avoids asking for a description of a tag the directory does
        // not have.
        return directory == null || !directory.containsTag(tag) ? null : directory.getDescription(tag);
    }

    private static void put(Map<String, String> rows, ViewerMessages messages, String key, String value) {
        // Null or blank values add no row; other values are trimmed, and a second put under the
        // same label text replaces the first.
        if (value != null && !value.isBlank()) {
            rows.put(messages.text("txviewer.image." + key), value.trim());
        }
    }

    private static void section(Map<String, Map<String, String>> sections, ViewerMessages messages, String key,
                                Map<String, String> rows) {
        if (!rows.isEmpty()) {
            // An empty section is skipped entirely, so the panel never shows a heading with no
            // rows.
            sections.put(messages.text("txviewer.image.section." + key), rows);
        }
    }
}
