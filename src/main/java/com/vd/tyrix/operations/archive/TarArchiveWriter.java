package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;

/**
 * Streaming TAR writer.
 *
 * <p>Plain TAR and every stream-compressed TAR format share this one writer; only the
 * compression stream beneath the tar layer differs.</p>
 */
final class TarArchiveWriter {
    /**
     * 262144 bytes = 256 KiB, allocated once per copied file.
     */
    private static final int COPY_BUFFER_SIZE = 262144;

    // Utility class: prevent accidental instantiation.
    private TarArchiveWriter() {
    }
    /**
     * Creates the requested TAR-family file from local sources.
     *
     * @param archivePath new archive file
     * @param sources source files and directories
     * @param format TAR or one of its stream-encoded families
     * @param includeRootFolder whether selected root directories are included as entry prefixes
     * @param cancellationRequested cancellation probe
     * @throws IOException when files cannot be read or the archive cannot be written
     */
    static void create(Path archivePath,
                       List<Path> sources,
                       ArchiveFormat format,
                       boolean includeRootFolder,
                       BooleanSupplier cancellationRequested) throws IOException {
        // The format is validated before openOutput, so an unsupported format never creates a
        // file.
        if (format == null || !format.tarFamily()) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", archivePath));
        }
        try (TarArchiveOutputStream output = openOutput(archivePath, format)) {
            // POSIX modes store names over 100 bytes and sizes beyond the octal header limit of
            // 8589934591 bytes in PAX headers instead of failing.
            output.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            output.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            output.setAddPaxHeadersForNonAsciiNames(true);
            for (Path source : sources) {
                checkCancelled(cancellationRequested);
                addSource(output, source, includeRootFolder, cancellationRequested);
            }
            // finish writes the end-of-archive records. Closing afterwards flushes the
            // compressor's trailer; without it, compressed output is truncated.
            output.finish();
        }
    }
    /**
     * Opens the tar stream when compression is not requested or creates a chain of the file,
     * compression, and tar streams when it is.
     */
    private static TarArchiveOutputStream openOutput(Path archivePath, ArchiveFormat format) throws IOException {
        // CREATE_NEW fails when the file already exists, so an existing archive is never
        // overwritten.
        OutputStream file = Files.newOutputStream(archivePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            OutputStream encoded = switch (format) {
                case TAR -> file;
                case TAR_GZ -> new GzipCompressorOutputStream(file);
                case TAR_BZ2 -> new BZip2CompressorOutputStream(file);
                case TAR_XZ -> new XZCompressorOutputStream(file);
                case TAR_ZST -> new ZstdCompressorOutputStream(file);
                case TAR_LZ4 -> new FramedLZ4CompressorOutputStream(file);
                // Never reached, because create rejects non-TAR formats first. The case keeps the
                // switch exhaustive.
                case ZIP, SEVEN_Z -> throw new IOException(I18n.tr("error.archive_format_not_supported", archivePath));
            };
            return new TarArchiveOutputStream(encoded);
        } catch (IOException | RuntimeException exception) {
            file.close();
            throw exception;
        }
    }
    /**
     * Adds a regular source as one entry, while recursively walking source directories.
     */
    private static void addSource(TarArchiveOutputStream output,
                                  Path source,
                                  boolean includeRootFolder,
                                  BooleanSupplier cancellationRequested) throws IOException {
        if (Files.isDirectory(source)) {
            try (Stream<Path> stream = Files.walk(source)) {
                for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                    Path candidate = iterator.next();
                    checkCancelled(cancellationRequested);
                    // Without the root prefix, the selected directory gets no entry itself and its
                    // contents become top-level entries.
                    if (!includeRootFolder && candidate.equals(source)) {
                        continue;
                    }
                    addPath(output, source, candidate, includeRootFolder, cancellationRequested);
                }
            }
            return;
        }
        // Forcing true makes a single file's entry name its own file name; false would relativize
        // it to an empty name.
        addPath(output, source, source, true, cancellationRequested);
    }
    /**
     * Streams one filesystem entry into the tar record layer; directories and regular files are
     * written, anything else is skipped.
     */
    private static void addPath(TarArchiveOutputStream output,
                                Path sourceRoot,
                                Path path,
                                boolean includeRootFolder,
                                BooleanSupplier cancellationRequested) throws IOException {
        String entryName = entryName(sourceRoot, path, includeRootFolder);
        // Blank names, for example from a root path with no file name, produce no entry.
        if (entryName.isBlank()) {
            return;
        }
        // A symbolic link whose target is gone has nothing to archive and is skipped.
        if (!Files.exists(path)) {
            return;
        }
        // Attributes follow symbolic links, so a link to a regular file is archived as the file's
        // content.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        boolean isDirectory = attributes.isDirectory();
        // TarArchiveEntry treats a name ending in "/" as a directory, so the slash is what sets
        // the entry type.
        TarArchiveEntry entry = new TarArchiveEntry(isDirectory ? ensureDirectoryEntryName(entryName) : entryName);
        entry.setModTime(attributes.lastModifiedTime());
        // Fixed conventional modes are used instead of the source's ownership and permissions.
        if (isDirectory) {
            // Octal 0755 is rwxr-xr-x. Files below get 0644, which is rw-r--r--.
            entry.setMode(0755);
            output.putArchiveEntry(entry);
            output.closeArchiveEntry();
            return;
        }
        // Special files such as devices or sockets produce no entry.
        if (!attributes.isRegularFile()) {
            return;
        }
        entry.setMode(0644);
        // The header records this size up front. The tar stream rejects writing past it, and
        // closeArchiveEntry fails if fewer bytes arrive.
        entry.setSize(attributes.size());
        output.putArchiveEntry(entry);
        // Each regular file is copied through a fixed buffer so large payloads never need to fit
        // in memory and cancellation can interrupt the operation between chunks.
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            while (true) {
                // Cancellation is checked before each 256 KiB chunk, including the read that
                // reaches end of file.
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
     * Computes a slash-separated entry name relative to the source root without resolving symbolic links.
     */
    private static String entryName(Path sourceRoot, Path path, boolean includeRootFolder) {
        if (path == null) {
            return "";
        }
        Path result;
        if (sourceRoot == null) {
            result = path.getFileName();
        } else if (includeRootFolder && path.equals(sourceRoot)) {
            result = sourceRoot.getFileName();
        } else {
            // For root "/src/app" and file "/src/app/lib/x.jar", the name is "app/lib/x.jar" with
            // the root prefix and "lib/x.jar" without it.
            Path relative = sourceRoot.relativize(path);
            if (includeRootFolder) {
                Path rootName = sourceRoot.getFileName();
                if (rootName != null) {
                    relative = rootName.resolve(relative);
                }
            }
            result = relative;
        }
        // Separators are normalized to "/" as tar entry names expect.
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
        // The interrupt flag is only read, not cleared. The unchecked exception still closes the
        // tar and compression streams via try-with-resources.
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
