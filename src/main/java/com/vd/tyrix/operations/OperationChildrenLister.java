/*
 * Callback that lists the child items of a parent item and may throw IOException.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.List;

@FunctionalInterface
    interface OperationChildrenLister {
        List<FileItem> childrenOf(FileItem parent) throws IOException;
    }
