/*
 * Four plain constants with no fields or behavior of their own.
 */
package com.vd.tyrix.operations;

public enum ConflictStrategy {
    OVERWRITE,
    SKIP,
    RENAME,
    CANCEL
}
