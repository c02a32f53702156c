/*
 * An immutable progress tick for a directory compare: a null path becomes empty and a negative
 * count becomes 0.
 */
package com.vd.tyrix.operations;

public record DirectoryCompareProgress(String displayPath, int scannedItems) {
    public DirectoryCompareProgress {
        displayPath = displayPath == null ? "" : displayPath;
        scannedItems = Math.max(0, scannedItems);
    }
}
