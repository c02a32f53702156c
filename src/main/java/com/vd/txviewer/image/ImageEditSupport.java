package com.vd.txviewer.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;

/** The image editor's checks, pixel operations and saving. */
final class ImageEditSupport {
    private ImageEditSupport() {
    }

    /** Whether ImageIO can write the probed format back (png, jpeg, bmp, gif, tiff). */
    static boolean isEditableProbe(ViewerProbe probe) {
        return probe != null && !probe.detectedType().isBlank()
                && ImageIO.getImageWritersByMIMEType(probe.detectedType()).hasNext();
    }

    /** The source's local file, when its "localPath" metadata names an existing regular file. */
    static Optional<Path> localPath(ViewerSource source) {
        String value = source.metadata().get(ViewerSource.LOCAL_PATH_METADATA);
        try {
            return value == null || value.isBlank() || !Files.isRegularFile(Path.of(value))
                    ? Optional.empty() : Optional.of(Path.of(value));
        } catch (InvalidPathException ex) {
            return Optional.empty();
        }
    }

    /** Whether the file carries EXIF, XMP or IPTC data, which saving through ImageIO drops. */
    static boolean hasEmbeddedMetadata(Path file) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file.toFile());
            return metadata.containsDirectoryOfType(ExifIFD0Directory.class)
                    || metadata.containsDirectoryOfType(XmpDirectory.class)
                    || metadata.containsDirectoryOfType(IptcDirectory.class);
        } catch (Exception ex) {
            return false;
        }
    }

    static BufferedImage resize(BufferedImage image, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return resized;
    }

    /** A copy of the area, clipped to the image. */
    static BufferedImage crop(BufferedImage image, Rectangle area) {
        Rectangle clipped = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        BufferedImage cropped = new BufferedImage(clipped.width, clipped.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = cropped.createGraphics();
        try {
            graphics.drawImage(image, -clipped.x, -clipped.y, null);
        } finally {
            graphics.dispose();
        }
        return cropped;
    }

    /**
     * Brightness, contrast and saturation each from -100 to 100, 0 leaving the image as it is;
     * saturation -100 gives grey.
     */
    static BufferedImage adjust(BufferedImage image, int brightness, int contrast, int saturation) {
        BufferedImage adjusted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        double contrastFactor = (100 + contrast) / 100.0;
        double saturationFactor = (100 + saturation) / 100.0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                double red = (argb >> 16) & 0xFF;
                double green = (argb >> 8) & 0xFF;
                double blue = argb & 0xFF;
                double grey = 0.299 * red + 0.587 * green + 0.114 * blue;
                int rgb = 0;
                for (double channel : new double[] {red, green, blue}) {
                    double value = grey + (channel - grey) * saturationFactor;
                    value = (value - 128) * contrastFactor + 128 + brightness * 2.55;
                    rgb = (rgb << 8) | (int) Math.round(Math.max(0, Math.min(255, value)));
                }
                adjusted.setRGB(x, y, (argb & 0xFF000000) | rgb);
            }
        }
        return adjusted;
    }

    /**
     * The ImageIO format for the target's extension, else for the original MIME type; null when
     * neither has a writer.
     */
    static String formatName(Path target, String originalMimeType) {
        String name = target.getFileName().toString();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (!writers.hasNext()) {
            writers = ImageIO.getImageWritersByMIMEType(originalMimeType);
        }
        return writers.hasNext() ? writers.next().getOriginatingProvider().getFormatNames()[0] : null;
    }

    /**
     * Writes through a temporary file beside the target, so a failed write leaves the target as it
     * was. Formats without alpha (jpeg, bmp) get the image on a white background. False when no
     * writer of the format takes the image.
     */
    static boolean write(BufferedImage image, String formatName, Path target) throws IOException {
        BufferedImage output = image;
        if (!ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(image), formatName).hasNext()) {
            output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = output.createGraphics();
            try {
                graphics.drawImage(image, 0, 0, Color.WHITE, null);
            } finally {
                graphics.dispose();
            }
        }
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".tyrix-image-", ".tmp");
        try {
            if (!ImageIO.write(output, formatName, temporary.toFile())) {
                return false;
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
