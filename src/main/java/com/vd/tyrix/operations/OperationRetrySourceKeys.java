package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.util.List;

/**
 * Collects the stable keys of sources that a later run should try again.
 */
final class OperationRetrySourceKeys {
    private OperationRetrySourceKeys() {
    }

    static void add(List<String> keys, FileItem item) {
        if (item != null && item.stableKey() != null) {
            keys.add(item.stableKey());
        }
    }

    static void addRemainingTrees(List<String> keys, List<OperationSourceTree> trees, int fromIndex) {
        for (int index = Math.max(0, fromIndex); index < trees.size(); index++) {
            add(keys, trees.get(index).item());
        }
    }
}
