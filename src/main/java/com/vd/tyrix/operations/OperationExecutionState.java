/*
 * Lifecycle states a running operation can report.
 */
package com.vd.tyrix.operations;

public enum OperationExecutionState {
    RUNNING,
    PAUSED,
    BACKGROUNDED,
    CANCELLED,
    COMPLETED
}
