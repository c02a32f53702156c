package com.vd.tyrix.operations;

/**
 * One row of a synchronisation: the path below both roots ("a/b.txt"), what to do and the
 * compared entries it comes from.
 */
public record DirectorySyncPlanRow(String relativePath, DirectorySyncAction action, DirectoryCompareRow compareRow) {
}
