package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.tukaani.xz.LZMA2Options;

/**
 * Streaming 7-Zip writer backed by Apache Commons Compress.
 */
final class SevenZArchiveWriter {
    /**
     * 262144 bytes = 256 KiB, allocated once per copied file.
     */
    private static final int COPY_BUFFER_SIZE = 262144;

    // Utility class: prevent accidental instantiation.
    private SevenZArchiveWriter() {
    }
    /**
     * Creates a 7-Zip file from local sources.
     *
     * @param archivePath new archive file
     * @param sources source files and directories
     * @param includeRootFolder whether selected root directories are included as entry prefixes
     * @param compressionMethod requested content compression method
     * @param compressionLevel requested level
     * @param password Java char[] password, or {@code null} for an unencrypted archive
     * @param cancellationRequested cancellation probe
     * @throws IOException when files cannot be read or the archive cannot be written
     */
    static void create(Path archivePath,
                       List<Path> sources,
                       boolean includeRootFolder,
                       ArchiveCompressionMethod compressionMethod,
                       ArchiveCompressionLevel compressionLevel,
                       char[] password,
                       BooleanSupplier cancellationRequested) throws IOException {
        // A null or empty password both produce an unencrypted archive.
        try (SevenZOutputFile output = password == null || password.length == 0
                ? new SevenZOutputFile(archivePath.toFile())
                : new SevenZOutputFile(archivePath.toFile(), password)) {
            // This is set before any entry is added, so every entry uses the same content method
            // chain.
            output.setContentMethods(contentMethods(compressionMethod, compressionLevel));
            for (Path source : sources) {
                checkCancelled(cancellationRequested);
                addSource(output, source, includeRootFolder, cancellationRequested);
            }
            // finish writes the archive headers; without it the file is not readable as 7-Zip.
            // Closing happens afterwards through try-with-resources.
            output.finish();
        }
    }
    /**
     * Adds one selected source. Root names are preserved only when the caller requested that layout.
     */
    private static void addSource(SevenZOutputFile output,
                                  Path source,
                                  boolean includeRootFolder,
                                  BooleanSupplier cancellationRequested) throws IOException {
        if (Files.isDirectory(source)) {
            try (Stream<Path> stream = Files.walk(source)) {
                for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                    Path candidate = iterator.next();
                    checkCancelled(cancellationRequested);
                    // Without the root prefix, the selected directory itself gets no entry and its
                    // children sit at the archive top level.
                    if (!includeRootFolder && candidate.equals(source)) {
                        continue;
                    }
                    addPath(output, source, candidate, includeRootFolder, cancellationRequested);
                }
            }
            return;
        }
        // A single file always takes the root-folder path so its entry name is its own file name.
        // With false, relativizing the file against itself gives an empty name, and the file would
        // be skipped.
        addPath(output, source, source, true, cancellationRequested);
    }
    /**
     * Adds one filesystem entry; directories and regular files are written, anything else is skipped.
     */
    private static void addPath(SevenZOutputFile output,
                                Path sourceRoot,
                                Path path,
                                boolean includeRootFolder,
                                BooleanSupplier cancellationRequested) throws IOException {
        String entryName = entryName(sourceRoot, path, includeRootFolder);
        // A blank name arises when there is nothing to name, for example a root path with no file
        // name. Such entries are skipped rather than written nameless.
        if (entryName.isBlank()) {
            return;
        }
        // A symbolic link whose target is gone has nothing to archive and is skipped.
        if (!Files.exists(path)) {
            return;
        }
        // Attributes are read without NOFOLLOW_LINKS, so a symbolic link to a regular file is
        // stored as that file's content.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        boolean isDirectory = attributes.isDirectory();
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName(isDirectory ? ensureDirectoryEntryName(entryName) : entryName);
        entry.setDirectory(isDirectory);
        entry.setLastModifiedTime(attributes.lastModifiedTime());
        entry.setCreationTime(attributes.creationTime());
        entry.setAccessTime(attributes.lastAccessTime());
        if (isDirectory) {
            output.putArchiveEntry(entry);
            output.closeArchiveEntry();
            return;
        }
        // Entries that are neither directory nor regular file, such as devices or sockets, are
        // dropped after the name check. They get no archive entry.
        if (!attributes.isRegularFile()) {
            return;
        }
        // The size is taken from attributes read before the copy.
        entry.setSize(attributes.size());
        output.putArchiveEntry(entry);
        // Stream through a fixed buffer so the filesystem and operation cancellation stay responsive
        // even when the archive contains very large files.
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            while (true) {
                // Cancellation is checked before each 256 KiB chunk, so the longest
                // uninterruptible step is one read and one write.
                checkCancelled(cancellationRequested);
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        }
        output.closeArchiveEntry();
    }
    /**
     * Builds the 7-Zip content method configuration for the requested method and level.
     */
    private static List<SevenZMethodConfiguration> contentMethods(ArchiveCompressionMethod method,
                                                                  ArchiveCompressionLevel level) throws IOException {
        // A null method defaults to LZMA2, and a null level defaults to NORMAL in both level
        // mappings.
        ArchiveCompressionMethod safeMethod = method == null ? ArchiveCompressionMethod.LZMA2 : method;
        return switch (safeMethod) {
            case STORE -> List.of(new SevenZMethodConfiguration(safeMethod.sevenZMethod()));
            case LZMA, LZMA2 -> List.of(new SevenZMethodConfiguration(safeMethod.sevenZMethod(), lzmaOptions(level)));
            // Deflate and BZip2 accept a plain integer level in the 1-9 range.
            case DEFLATE, BZIP2 -> List.of(new SevenZMethodConfiguration(safeMethod.sevenZMethod(), numericLevel(level)));
        };
    }
    /**
     * Maps the shared application level scale into a generic 1-9 algorithm parameter.
     */
    private static int numericLevel(ArchiveCompressionLevel level) {
        return switch (level == null ? ArchiveCompressionLevel.NORMAL : level) {
            case FASTEST -> 1;
            case FAST -> 3;
            case NORMAL -> 6;
            // The numeric scale tops out at 9, so MAXIMUM and ULTRA compress identically here.
            case MAXIMUM, ULTRA -> 9;
        };
    }
    /**
     * Builds LZMA options from the preset matching the level.
     */
    private static LZMA2Options lzmaOptions(ArchiveCompressionLevel level) throws IOException {
        // LZMA2Options rejects presets outside 0-9 with an IOException subtype. Every value from
        // lzmaPreset lies within that range.
        return new LZMA2Options(lzmaPreset(level));
    }
    /**
     * Maps the shared user-facing level to an LZMA preset.
     */
    private static int lzmaPreset(ArchiveCompressionLevel level) {
        return switch (level == null ? ArchiveCompressionLevel.NORMAL : level) {
            case FASTEST -> 1;
            case FAST -> 3;
            case NORMAL -> 6;
            // Unlike numericLevel, the LZMA presets keep MAXIMUM (8) and ULTRA (9) distinct.
            case MAXIMUM -> 8;
            case ULTRA -> 9;
        };
    }
    /**
     * Computes an archive path without using {@link Path#toAbsolutePath()} or symlink resolution.
     */
    private static String entryName(Path sourceRoot, Path path, boolean includeRootFolder) {
        if (path == null) {
            return "";
        }
        Path result;
        if (sourceRoot == null) {
            // With no root, only the last name element is used and any directory structure is
            // lost.
            result = path.getFileName();
        } else if (includeRootFolder && path.equals(sourceRoot)) {
            result = sourceRoot.getFileName();
        } else {
            Path relative = sourceRoot.relativize(path);
            if (includeRootFolder) {
                Path rootName = sourceRoot.getFileName();
                // A root like "/" has no file name, so its entries stay relative without a prefix.
                if (rootName != null) {
                    // For root "/data/photos" and file "/data/photos/trip/a.jpg", this gives
                    // "photos/trip/a.jpg". Without the root prefix it would be "trip/a.jpg".
                    relative = rootName.resolve(relative);
                }
            }
            result = relative;
        }
        // Windows separators become "/" so entry names are the same on every platform.
        return result == null ? "" : result.toString().replace('\\', '/');
    }
    /**
     * Appends a trailing slash to directory entry names.
     */
    private static String ensureDirectoryEntryName(String entryName) {
        return entryName.endsWith("/") ? entryName : entryName + "/";
    }
    /**
     * Centralized cancellation point shared by directory walking and file streaming.
     */
    private static void checkCancelled(BooleanSupplier cancellationRequested) {
        // isInterrupted does not clear the flag, so callers further up still see the interrupt.
        // The unchecked exception unwinds through try-with-resources and closes the open archive.
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
