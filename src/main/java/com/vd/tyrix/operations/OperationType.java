/*
 * The kinds of operation that progress events and results are tagged with.
 */
package com.vd.tyrix.operations;

public enum OperationType {
    COPY,
    MOVE,
    DELETE,
    RESTORE,
    SYNC,
    TIMESTAMP
}
