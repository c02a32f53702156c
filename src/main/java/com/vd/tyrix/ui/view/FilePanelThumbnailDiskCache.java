package com.vd.tyrix.ui.view;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * Thumbnails kept as PNG files in a folder, one file per key, so that they outlive the program.
 * Loader threads use it at once: a file is written under a temporary name and then moved into
 * place. A cache without a folder keeps nothing.
 */
final class FilePanelThumbnailDiskCache {
    private static final FilePanelThumbnailDiskCache DISABLED = new FilePanelThumbnailDiskCache(null);

    private final Path directory;

    FilePanelThumbnailDiskCache(Path directory) {
        this.directory = directory;
    }

    /**
     * The folder .cache/tyrix/thumbnails in the user's home.
     */
    static FilePanelThumbnailDiskCache defaultCache() {
        return new FilePanelThumbnailDiskCache(Path.of(System.getProperty("user.home"), ".cache", "tyrix", "thumbnails"));
    }

    static FilePanelThumbnailDiskCache disabled() {
        return DISABLED;
    }

    /**
     * The kept thumbnail, or empty when there is none or it can't be read.
     */
    Optional<BufferedImage> read(Key key) {
        Path file = fileFor(key);
        try {
            return file == null || !Files.isRegularFile(file) ? Optional.empty() : Optional.ofNullable(ImageIO.read(file.toFile()));
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    void write(Key key, BufferedImage image) {
        Path file = fileFor(key);
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
            Path temporary = Files.createTempFile(directory, "thumbnail-", ".tmp");
            try {
                ImageIO.write(image, "png", temporary.toFile());
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException ex) {
            // A thumbnail that can't be kept is made again the next time.
        }
    }

    private Path fileFor(Key key) {
        if (directory == null) {
            return null;
        }
        String text = key.path() + "\n" + key.size() + "\n" + key.modifiedMillis() + "\n" + key.maxWidth() + "x" + key.maxHeight();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return directory.resolve(HexFormat.of().formatHex(digest) + ".png");
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * One thumbnail: the file, its size and modified time (so that an edited file gets a new
     * thumbnail) and the largest width and height.
     */
    record Key(Path path, long size, long modifiedMillis, int maxWidth, int maxHeight) {
    }
}
