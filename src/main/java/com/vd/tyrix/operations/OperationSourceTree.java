package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.util.List;

/**
 * An entry with the tree below it; itemCount counts the entry itself, so a file is 1.
 */
record OperationSourceTree(FileItem item, List<OperationSourceTree> children, int itemCount, long totalBytes) {
}
