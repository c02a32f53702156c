package com.vd.tyrix.operations.archive;

/**
 * Which entries of an archive an extraction takes; only the whole archive is offered.
 */
public final class ArchiveSelection {
    private static final ArchiveSelection ALL_ENTRIES = new ArchiveSelection();

    private ArchiveSelection() {
    }

    public static ArchiveSelection allEntries() {
        return ALL_ENTRIES;
    }
}
