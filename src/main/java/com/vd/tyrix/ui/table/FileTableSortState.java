package com.vd.tyrix.ui.table;

/**
 * The column a file table is sorted by (0 name, 1 size, 2 date) and its direction.
 */
public record FileTableSortState(int column, boolean ascending) {
    public static FileTableSortState defaults() {
        return new FileTableSortState(0, true);
    }
}
