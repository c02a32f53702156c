package com.vd.tyrix.operations.archive;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;

/**
 * How the content of a 7z archive is compressed; a ZIP archive stores with STORE and deflates
 * with any other method, and a TAR family format brings its own compression.
 */
public enum ArchiveCompressionMethod {
    STORE(SevenZMethod.COPY),
    LZMA(SevenZMethod.LZMA),
    LZMA2(SevenZMethod.LZMA2),
    DEFLATE(SevenZMethod.DEFLATE),
    BZIP2(SevenZMethod.BZIP2);

    private final SevenZMethod sevenZMethod;

    ArchiveCompressionMethod(SevenZMethod sevenZMethod) {
        this.sevenZMethod = sevenZMethod;
    }

    public SevenZMethod sevenZMethod() {
        return sevenZMethod;
    }
}
