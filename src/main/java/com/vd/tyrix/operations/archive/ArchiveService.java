package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;

/**
 * Creates and extracts ZIP, 7z and TAR family archives on the local disk.
 */
public final class ArchiveService {
    private static final int COPY_BUFFER_SIZE = 262144;

    /**
     * Writes a new archive from local files and folders in the options' format. Only 7z can be
     * encrypted, and an encrypted archive needs a password.
     *
     * @throws IOException when a source cannot be read, the archive cannot be written, or the
     *                     encryption cannot be had
     * @throws CancellationException when cancelled is true between files or chunks
     */
    public void createArchive(Path archivePath, List<Path> sourceRoots, ArchiveCreateOptions options,
                              BooleanSupplier cancelled) throws IOException {
        ArchiveFormat format = options.format();
        boolean encrypted = options.encryption().encrypted();
        if (encrypted && format != ArchiveFormat.SEVEN_Z) {
            throw new IOException(I18n.tr("error.archive_encryption_not_supported", archivePath.getFileName()));
        }
        char[] password = encrypted ? options.password() : null;
        if (encrypted && (password == null || password.length == 0)) {
            throw new IOException(I18n.tr("error.archive_password_missing"));
        }
        switch (format) {
            case ZIP -> ZipArchiveWriter.create(archivePath, sourceRoots, options.includeRootFolder(),
                    options.compressionMethod(), options.compressionLevel(), options.fileNameEncoding(), cancelled);
            case SEVEN_Z -> SevenZArchiveWriter.create(archivePath, sourceRoots, options.includeRootFolder(),
                    options.compressionMethod(), options.compressionLevel(), password, cancelled);
            default -> TarArchiveWriter.create(archivePath, sourceRoots, format, options.includeRootFolder(), cancelled);
        }
    }

    /**
     * Extracts the archive into targetDirectory; the format is taken from the file name (the ZIP
     * family, .7z and the TAR family). An entry whose path would leave the target is refused.
     *
     * @throws IOException when the format is unknown, the password is wrong or missing, or a file
     *                     cannot be written
     * @throws CancellationException when cancelled is true between entries or chunks
     */
    public void extractArchive(Path archivePath, ArchiveSelection selection, Path targetDirectory,
                               ArchiveExtractOptions options, BooleanSupplier cancelled) throws IOException {
        String name = archivePath.getFileName().toString();
        Path root = targetDirectory.toAbsolutePath().normalize();
        if (ArchiveFormat.SEVEN_Z.matchesFileName(name)) {
            try (SevenZFile archive = SevenZFile.builder().setPath(archivePath).setPassword(options.password()).get()) {
                for (SevenZArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
                    try (InputStream input = entry.isDirectory() ? InputStream.nullInputStream() : archive.getInputStream(entry)) {
                        extractEntry(root, entry.getName(), entry.isDirectory(),
                                entry.getHasLastModifiedDate() ? entry.getLastModifiedTime() : null, input, options, cancelled);
                    }
                }
            }
            return;
        }
        if (ArchiveSupport.isSupportedArchiveName(name)) {
            try (ZipFile archive = ZipFile.builder().setPath(archivePath).get()) {
                for (ZipArchiveEntry entry : Collections.list(archive.getEntries())) {
                    try (InputStream input = archive.getInputStream(entry)) {
                        extractEntry(root, entry.getName(), entry.isDirectory(), entry.getLastModifiedTime(), input,
                                options, cancelled);
                    }
                }
            }
            return;
        }
        ArchiveFormat format = List.of(ArchiveFormat.values()).stream()
                .filter(candidate -> candidate.tarFamily() && candidate.matchesFileName(name))
                .findFirst()
                .orElseThrow(() -> new IOException(I18n.tr("error.archive_format_not_supported", archivePath)));
        try (InputStream file = Files.newInputStream(archivePath);
             TarArchiveInputStream archive = new TarArchiveInputStream(decompressed(file, format))) {
            for (TarArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
                if (entry.isDirectory() || entry.isFile()) {
                    extractEntry(root, entry.getName(), entry.isDirectory(), entry.getLastModifiedTime(), archive,
                            options, cancelled);
                }
            }
        }
    }

    private static InputStream decompressed(InputStream file, ArchiveFormat format) throws IOException {
        return switch (format) {
            case TAR_GZ -> new GzipCompressorInputStream(file);
            case TAR_BZ2 -> new BZip2CompressorInputStream(file);
            case TAR_XZ -> new XZCompressorInputStream(file);
            case TAR_ZST -> new ZstdCompressorInputStream(file);
            case TAR_LZ4 -> new FramedLZ4CompressorInputStream(file);
            default -> file;
        };
    }

    /**
     * Writes one entry below root: a folder is created, a file is written from input, and the
     * stored time is applied when asked for and known.
     */
    private static void extractEntry(Path root, String entryName, boolean directory, FileTime modified, InputStream input,
                                     ArchiveExtractOptions options, BooleanSupplier cancelled) throws IOException {
        checkCancelled(cancelled);
        Path destination = root.resolve(ArchiveSupport.normalizeArchiveEntryName(entryName)).normalize();
        if (!destination.startsWith(root)) {
            throw new IOException(I18n.tr("error.archive_entry_outside_target", entryName));
        }
        if (destination.equals(root)) {
            return;
        }
        if (directory) {
            Files.createDirectories(destination);
        } else {
            Files.createDirectories(destination.getParent());
            OpenOption[] openOptions = options.overwriteExisting()
                    ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE}
                    : new OpenOption[] {StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
            try (OutputStream output = Files.newOutputStream(destination, openOptions)) {
                copy(input, output, cancelled);
            }
        }
        if (options.preserveTimestamps() && modified != null) {
            Files.setLastModifiedTime(destination, modified);
        }
    }

    /**
     * Copies in 256 KiB chunks, checking for cancellation before each one.
     */
    static void copy(InputStream input, OutputStream output, BooleanSupplier cancelled) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while (true) {
            checkCancelled(cancelled);
            int read = input.read(buffer);
            if (read < 0) {
                return;
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Cancelled when the probe says so or the thread is interrupted; the flag is left set.
     */
    static void checkCancelled(BooleanSupplier cancelled) {
        if ((cancelled != null && cancelled.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
