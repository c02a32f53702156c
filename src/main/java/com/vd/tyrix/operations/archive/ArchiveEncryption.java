package com.vd.tyrix.operations.archive;

/**
 * Whether a new archive is encrypted with a password; only 7z archives can be.
 */
public enum ArchiveEncryption {
    NONE,
    AES256;

    public boolean encrypted() {
        return this != NONE;
    }
}
