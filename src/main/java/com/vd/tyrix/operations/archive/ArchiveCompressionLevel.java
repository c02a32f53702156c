package com.vd.tyrix.operations.archive;

/**
 * The user-facing compression scale; each writer maps it onto its own algorithm's levels.
 */
public enum ArchiveCompressionLevel {
    FASTEST,
    FAST,
    NORMAL,
    MAXIMUM,
    ULTRA
}
