/*
 * Receives each progress event an operation emits; noOp drops them all.
 */
package com.vd.tyrix.operations;

@FunctionalInterface
public interface OperationProgressListener {
    void onProgress(OperationProgress progress);

    static OperationProgressListener noOp() {
        return progress -> { };
    }
}
