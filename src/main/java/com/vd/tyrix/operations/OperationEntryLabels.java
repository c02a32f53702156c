/*
 * Builds the path text shown for source items and destination targets in operation labels.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

final class OperationEntryLabels {
    private OperationEntryLabels() {
    }

    /**
     * Joins with exactly one slash: base "/docs" or "/docs/" with name "a.txt" both give
     * "/docs/a.txt"; a null directory gives "/a.txt".
     */
    static String displayTarget(PanelLocation destinationDirectory, String targetName) {
        String base = destinationDirectory == null ? "" : destinationDirectory.displayPath();
        if (base.endsWith("/")) {
            return base + targetName;
        }
        return base + "/" + targetName;
    }

    /**
     * Prefers the provider's display path for the entry and falls back to the bare file name; a
     * null item gives null.
     */
    static String labelPath(FileItem item) {
        if (item == null) {
            return null;
        }
        return item.entry() != null
                ? item.entry().provider().displayEntryPath(item.entry())
                : item.fileName();
    }

    static String labelPath(PanelLocation destinationDirectory, String targetName) {
        return displayTarget(destinationDirectory, targetName);
    }
}
