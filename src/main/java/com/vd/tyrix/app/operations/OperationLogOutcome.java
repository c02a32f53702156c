/*
 * Result class of a logged entry; its name becomes the outcome column.
 */
package com.vd.tyrix.app.operations;

public enum OperationLogOutcome {
    SUCCESS,
    WARNING,
    FAILURE
}
