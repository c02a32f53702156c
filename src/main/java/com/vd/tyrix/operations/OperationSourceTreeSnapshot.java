/*
 * Totals over the root trees, whose counts already include all their descendants.
 */
package com.vd.tyrix.operations;

import java.util.List;

record OperationSourceTreeSnapshot(List<OperationSourceTree> roots) {
    int totalItems() {
        return roots.stream().mapToInt(OperationSourceTree::itemCount).sum();
    }

    long totalBytes() {
        return roots.stream().mapToLong(OperationSourceTree::totalBytes).sum();
    }
}
