/*
 * Operations a provider may allow at a location, queried by supports.
 */
package com.vd.tyrix.vfs;

public enum EntryCapability {
    MUTATE,
    DELETE,
    MOVE_TO_TRASH,
    RESTORE_FROM_TRASH,
    EDIT_ATTRIBUTES
}
