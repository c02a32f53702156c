/*
 * Holds the two compared roots and their rows, copied into an immutable list, and derives summary
 * counts on demand.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

public record DirectoryCompareResult(
        PanelLocation leftRoot,
        PanelLocation rightRoot,
        List<DirectoryCompareRow> rows
) {
    public DirectoryCompareResult {
        rows = rows == null ? List.of() : List.copyOf(rows);
    }

    /**
     * The counts are recomputed on every call in one pass over rows, and the switch places each of
     * the eight statuses in exactly one counter. Every row therefore counts either as a difference
     * or as equal, so totalRows equals differences plus equal. For example, 3 only-left rows, 1
     * conflict and 6 equal rows give 10 rows in total and 4 differences.
     */
    public DirectoryCompareSummary summary() {
        int onlyLeft = 0;
        int onlyRight = 0;
        int different = 0;
        int conflict = 0;
        int inaccessible = 0;
        int equal = 0;
        for (DirectoryCompareRow row : rows) {
            switch (row.status()) {
                case ONLY_LEFT -> onlyLeft++;
                case ONLY_RIGHT -> onlyRight++;
                case DIFFERENT -> different++;
                case TYPE_CONFLICT -> conflict++;
                case LEFT_INACCESSIBLE, RIGHT_INACCESSIBLE, INACCESSIBLE -> inaccessible++;
                case EQUAL -> equal++;
            }
        }
        return new DirectoryCompareSummary(
                rows.size(),
                onlyLeft + onlyRight + different + conflict + inaccessible,
                onlyLeft,
                onlyRight,
                different,
                conflict,
                inaccessible,
                equal
        );
    }
}
