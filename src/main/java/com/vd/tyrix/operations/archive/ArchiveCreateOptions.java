package com.vd.tyrix.operations.archive;

import java.nio.charset.Charset;

/**
 * How a new archive is written. password is used only when encryption is on; includeRootFolder
 * keeps a selected folder's own name as the prefix of its entries; fileNameEncoding names the
 * entries of a ZIP archive, UTF-8 when null.
 */
public record ArchiveCreateOptions(
        ArchiveFormat format,
        ArchiveCompressionMethod compressionMethod,
        ArchiveCompressionLevel compressionLevel,
        ArchiveEncryption encryption,
        char[] password,
        boolean includeRootFolder,
        Charset fileNameEncoding
) {
}
