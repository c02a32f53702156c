/*
 * One compared relative path with its left and right snapshots, either of which may be null. A
 * null path becomes empty, and status is required.
 */
package com.vd.tyrix.operations;

import java.util.Objects;

public record DirectoryCompareRow(
        String relativePath,
        DirectoryEntrySnapshot left,
        DirectoryEntrySnapshot right,
        DirectoryCompareStatus status
) {
    public DirectoryCompareRow {
        relativePath = relativePath == null ? "" : relativePath;
        Objects.requireNonNull(status, "status");
    }
}
