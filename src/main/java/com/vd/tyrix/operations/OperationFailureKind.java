/*
 * Categories of operation failure; the last is used when no kind is given.
 */
package com.vd.tyrix.operations;

public enum OperationFailureKind {
    ITEM,
    NOT_FOUND,
    ACCESS_DENIED,
    NO_SPACE,
    TARGET_BUSY,
    CONFLICT,
    INTEGRITY,
    AUTHENTICATION,
    CONNECTION,
    PROVIDER_UNAVAILABLE,
    UNKNOWN
}
