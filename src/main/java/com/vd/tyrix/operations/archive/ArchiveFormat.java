package com.vd.tyrix.operations.archive;

import java.util.Locale;

/**
 * Container formats that archives are written in, with their default file name extension.
 */
public enum ArchiveFormat {
    ZIP(".zip"),
    SEVEN_Z(".7z"),
    TAR(".tar"),
    TAR_GZ(".tar.gz"),
    TAR_BZ2(".tar.bz2"),
    TAR_XZ(".tar.xz"),
    TAR_ZST(".tar.zst"),
    TAR_LZ4(".tar.lz4");

    private final String defaultExtension;

    ArchiveFormat(String defaultExtension) {
        this.defaultExtension = defaultExtension;
    }

    public String defaultExtension() {
        return defaultExtension;
    }

    public boolean tarFamily() {
        return name().startsWith("TAR");
    }

    /**
     * A case-insensitive test of the default extension: "A.TAR.GZ" matches TAR_GZ.
     */
    public boolean matchesFileName(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(defaultExtension);
    }
}
