/*
 * One failure met by an operation: display path, user message, kind, and whether it stops the
 * whole operation.
 */
package com.vd.tyrix.operations;

public record OperationFailure(
        String pathLabel,
        String message,
        OperationFailureKind kind,
        boolean abortsOperation
) {
    /**
     * Records an ITEM failure that does not abort.
     */
    public OperationFailure(String pathLabel, String message) {
        this(pathLabel, message, OperationFailureKind.ITEM, false);
    }

    /**
     * Null texts become empty and a null kind becomes UNKNOWN.
     */
    public OperationFailure {
        pathLabel = pathLabel == null ? "" : pathLabel;
        message = message == null ? "" : message;
        kind = kind == null ? OperationFailureKind.UNKNOWN : kind;
    }
}
