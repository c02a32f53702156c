package com.vd.tyrix.model;

import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Path;
import java.time.Instant;

/**
 * One row of a panel listing. The parent row ".." has no entry and leads to the parent location.
 * attributes is a flag string such as "LNK HID".
 */
public record FileItem(
        EntryRef entry,
        PanelLocation navigationTarget,
        String fileName,
        long sizeBytes,
        Instant modifiedAt,
        String attributes,
        boolean directory
) {
    public static FileItem from(EntryRef entry, PanelLocation navigationTarget, String fileName, long sizeBytes,
                                Instant modifiedAt, String attributes, boolean directory) {
        return new FileItem(entry, navigationTarget, fileName, sizeBytes, modifiedAt, attributes, directory);
    }

    public String name() {
        return fileName;
    }

    /**
     * The local file path, or null for entries that are not on the local disk.
     */
    public Path path() {
        return entry == null ? null : entry.localPath();
    }

    public String stableKey() {
        return entry == null ? fileName : entry.stableKey();
    }

    /**
     * The part after the last dot without the dot, or null for folders and names without one.
     */
    public String extension() {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return directory || dot <= 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot + 1);
    }
}
