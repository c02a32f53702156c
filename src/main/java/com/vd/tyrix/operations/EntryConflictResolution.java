package com.vd.tyrix.operations;

/**
 * The answer to a name conflict; targetName is the new name for RENAME, and applyToAll keeps the
 * answer for the conflicts that follow.
 */
public record EntryConflictResolution(ConflictStrategy strategy, String targetName, boolean applyToAll) {
}
