package com.vd.tyrix.operations;

/**
 * The roles a location or an entry can take in an operation.
 */
public enum OperationCapability {
    COPY_SOURCE,
    MOVE_SOURCE,
    DELETE_SOURCE,
    TRANSFER_TARGET,
    MOVE_TO_TRASH,
    RESTORE_FROM_TRASH
}
