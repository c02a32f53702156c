/*
 * Checks EXIF orientation handling and thumbnail loading for a JPEG whose tag asks for a clockwise
 * quarter turn. jpegTurnedClockwise builds that image by splicing a hand-built EXIF APP1 segment
 * in after the JPEG start marker. The first test reads the tag and turns the decoded pixels; the
 * second runs FilePanelThumbnailProvider with an executor that runs work in the calling thread,
 * then shows that a new provider can serve the thumbnail from the FilePanelThumbnailDiskCache
 * after the file no longer decodes as an image.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txviewer.image.ExifOrientation;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePanelThumbnailProviderTest {
    @TempDir
    Path root;

    /**
     * A quarter turn swaps the sides, so displayWidth(40, 20) is 20 and the 40x20 image becomes
     * 20x40, with the red left half now on top: (10, 5) is red and (10, 35) is not. Cut to 30
     * bytes, the 26-byte TIFF block that starts at byte 12 is incomplete, so read falls back to
     * NORMAL.
     */
    @Test
    void exifOrientationTurnsAJpegTaggedAsTurnedClockwise() throws IOException {
        byte[] jpeg = jpegTurnedClockwise();
        ExifOrientation orientation = ExifOrientation.read(jpeg);
        assertEquals(ExifOrientation.ROTATE_90, orientation);
        assertEquals(20, orientation.displayWidth(40, 20));
        BufferedImage upright = orientation.apply(ImageIO.read(new ByteArrayInputStream(jpeg)));
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertTrue(isRed(upright.getRGB(10, 5)));
        assertFalse(isRed(upright.getRGB(10, 35)));
        assertEquals(ExifOrientation.NORMAL, ExifOrientation.read(Arrays.copyOf(jpeg, 30)));
    }

    /**
     * The first request returns null and starts loading; with Runnable::run the load finishes
     * inside that call, so the second request returns the turned 20x40 icon and the cache folder
     * holds one file.
     */
    @Test
    void aThumbnailIsTurnedKeptOnDiskAndReadBackFromThere() throws IOException {
        Path image = Files.write(root.resolve("photo.jpg"), jpegTurnedClockwise());
        FileTime modified = Files.getLastModifiedTime(image);
        FileItem item = EntryProviders.local().fileItemForPath(image);
        FilePanelThumbnailDiskCache diskCache = new FilePanelThumbnailDiskCache(root.resolve("cache"));

        FilePanelThumbnailProvider provider = new FilePanelThumbnailProvider(Runnable::run, diskCache);
        assertNull(provider.thumbnailFor(item, 64, 64, null));
        Icon thumbnail = provider.thumbnailFor(item, 64, 64, null);
        assertEquals(20, thumbnail.getIconWidth());
        assertEquals(40, thumbnail.getIconHeight());
        try (var files = Files.list(root.resolve("cache"))) {
            assertEquals(1, files.count());
        }

        // The same size and time, but no longer an image: only the disk cache can give it now.
        Files.write(image, new byte[(int) Files.size(image)]);
        // Restoring the old modification time makes the zero-filled file look unchanged in size
        // and time, so only a provider with the disk cache still gets a thumbnail; without it the
        // second request stays null.
        Files.setLastModifiedTime(image, modified);
        FilePanelThumbnailProvider restarted = new FilePanelThumbnailProvider(Runnable::run, diskCache);
        restarted.thumbnailFor(item, 64, 64, null);
        assertEquals(40, restarted.thumbnailFor(item, 64, 64, null).getIconHeight());
        FilePanelThumbnailProvider withoutDisk = new FilePanelThumbnailProvider(Runnable::run);
        withoutDisk.thumbnailFor(item, 64, 64, null);
        assertNull(withoutDisk.thumbnailFor(item, 64, 64, null));
    }

    /**
     * Wide thresholds allow for JPEG compression shifting the colors near the red and white.
     */
    private static boolean isRed(int rgb) {
        Color color = new Color(rgb);
        return color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60;
    }

    /**
     * A 40x20 JPEG, red on its left half, whose EXIF orientation (6) says to turn it 90 degrees
     * clockwise for display.
     */
    private static byte[] jpegTurnedClockwise() throws IOException {
        // Drawn 40 wide and 20 high: white everywhere, then red over the left 20x20 square.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 40, 20);
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 20, 20);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // A little-endian TIFF block: "II", the value 42, the first directory at offset 8, one
        // entry with tag 0x0112 (Orientation), type 3 (SHORT), count 1 and value 6 padded to four
        // bytes, then a next-directory offset of 0. That adds up to 2 + 2 + 4 + 2 + 12 + 4 = 26
        // bytes.
        ByteBuffer tiff = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 1)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0).putInt(0);
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        byte[] original = jpeg.toByteArray();
        // The first two bytes of the JPEG are its start-of-image marker; the EXIF segment must
        // follow them.
        tagged.write(original, 0, 2);
        // APP1 marker 0xFF 0xE1 and a big-endian length of 34 = 2 length bytes + 6 for "Exif\0\0"
        // + 26 TIFF bytes, small enough that the high byte is 0.
        tagged.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, (byte) (2 + 6 + 26)});
        tagged.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        tagged.write(tiff.array());
        // The rest of the original JPEG, copied unchanged after the inserted segment.
        tagged.write(original, 2, original.length - 2);
        return tagged.toByteArray();
    }
}
