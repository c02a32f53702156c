/*
 * Plain counts filled by DirectoryCompareResult.summary(); differences is the sum of the five
 * non-equal counters.
 */
package com.vd.tyrix.operations;

public record DirectoryCompareSummary(
        int totalRows,
        int differences,
        int onlyLeft,
        int onlyRight,
        int different,
        int typeConflicts,
        int inaccessible,
        int equal
) {
}
