package com.vd.tyrix.operations.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipMethod;

/**
 * Streaming ZIP writer backed by Apache Commons Compress; it cannot encrypt.
 */
final class ZipArchiveWriter {
    private ZipArchiveWriter() {
    }

    /**
     * Creates a new ZIP file from local sources; an existing file is never overwritten. STORE keeps
     * the content as it is, any other method deflates it at the level's 1-9 value.
     *
     * @param includeRootFolder whether a selected folder's own name prefixes its entries; a
     *                          selected file is always stored under its own name
     */
    static void create(Path archivePath,
                       List<Path> sources,
                       boolean includeRootFolder,
                       ArchiveCompressionMethod compressionMethod,
                       ArchiveCompressionLevel compressionLevel,
                       Charset fileNameEncoding,
                       BooleanSupplier cancellationRequested) throws IOException {
        try (ZipArchiveOutputStream output = new ZipArchiveOutputStream(archivePath, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            output.setEncoding((fileNameEncoding == null ? StandardCharsets.UTF_8 : fileNameEncoding).name());
            output.setMethod(compressionMethod == ArchiveCompressionMethod.STORE
                    ? ZipMethod.STORED.getCode() : ZipMethod.DEFLATED.getCode());
            output.setLevel(switch (compressionLevel == null ? ArchiveCompressionLevel.NORMAL : compressionLevel) {
                case FASTEST -> 1;
                case FAST -> 3;
                case NORMAL -> 6;
                case MAXIMUM, ULTRA -> 9;
            });
            for (Path source : sources) {
                // Names are taken relative to the folder the source sits in, or to the source itself
                // when a folder's contents go to the top level.
                Path base = includeRootFolder || !Files.isDirectory(source) ? source.getParent() : source;
                try (Stream<Path> stream = Files.walk(source)) {
                    for (Path path : (Iterable<Path>) stream::iterator) {
                        ArchiveService.checkCancelled(cancellationRequested);
                        addPath(output, base, path, cancellationRequested);
                    }
                }
            }
            output.finish();
        }
    }

    /**
     * Folders and regular files get an entry with their modified time; anything else is skipped.
     */
    private static void addPath(ZipArchiveOutputStream output, Path base, Path path,
                                BooleanSupplier cancellationRequested) throws IOException {
        String name = (base == null ? path : base.relativize(path)).toString().replace('\\', '/');
        boolean directory = Files.isDirectory(path);
        if (name.isEmpty() || !directory && !Files.isRegularFile(path)) {
            return;
        }
        output.putArchiveEntry(new ZipArchiveEntry(path, directory ? name + "/" : name));
        if (!directory) {
            try (InputStream input = Files.newInputStream(path)) {
                ArchiveService.copy(input, output, cancellationRequested);
            }
        }
        output.closeArchiveEntry();
    }
}
