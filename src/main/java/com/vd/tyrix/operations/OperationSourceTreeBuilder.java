/*
 * Walks each source depth first through the given lister and builds an OperationSourceTree whose
 * item count and byte total are summed from its children. The control is consulted before every
 * entry, so pause and cancel take effect between entries. The roots keep the order of the sources
 * list.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Lists the trees below an operation's sources. Linked folders are not entered, so an operation
 * never reaches through a link into what it points at.
 */
final class OperationSourceTreeBuilder {
    private OperationSourceTreeBuilder() {
    }

    static OperationSourceTreeSnapshot build(List<FileItem> sources, OperationChildrenLister lister,
                                             OperationRuntimeControl control) throws IOException {
        // A predicate that accepts nothing lets every unlinked folder be entered.
        return build(sources, lister, control, item -> false);
    }

    /**
     * Items that doNotDescend accepts stay leaves.
     */
    static OperationSourceTreeSnapshot build(List<FileItem> sources, OperationChildrenLister lister,
                                             OperationRuntimeControl control, Predicate<FileItem> doNotDescend)
            throws IOException {
        List<OperationSourceTree> roots = new ArrayList<>();
        for (FileItem source : sources) {
            roots.add(tree(source, lister, control, doNotDescend));
        }
        return new OperationSourceTreeSnapshot(List.copyOf(roots));
    }

    private static OperationSourceTree tree(FileItem item, OperationChildrenLister lister,
                                            OperationRuntimeControl control, Predicate<FileItem> doNotDescend)
            throws IOException {
        control.awaitIfPaused();
        control.checkCancelled();
        // A folder counts as a link when its attributes text contains LNK; null attributes mean no
        // link.
        boolean link = item.attributes() != null && item.attributes().contains("LNK");
        if (!item.directory() || link || doNotDescend.test(item)) {
            // A leaf is one item; a folder leaf adds no bytes, and a negative file size counts as
            // 0.
            return new OperationSourceTree(item, List.of(), 1, item.directory() ? 0L : Math.max(0L, item.sizeBytes()));
        }
        List<OperationSourceTree> children = new ArrayList<>();
        // Starts at 1 for the folder itself: a folder holding two 10-byte files ends with
        // itemCount 3 and totalBytes 20.
        int itemCount = 1;
        long totalBytes = 0L;
        for (FileItem child : lister.childrenOf(item)) {
            OperationSourceTree childTree = tree(child, lister, control, doNotDescend);
            children.add(childTree);
            itemCount += childTree.itemCount();
            totalBytes += childTree.totalBytes();
        }
        return new OperationSourceTree(item, List.copyOf(children), itemCount, totalBytes);
    }
}
