package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;

/**
 * Decides what happens when a target name is taken. A null answer cancels.
 */
@FunctionalInterface
public interface EntryConflictResolver {
    EntryConflictResolution resolve(OperationType type, String sourceLabel, String targetLabel,
                                    String suggestedTargetName) throws IOException;

    /**
     * The form a transfer asks with; it passes the source's name and the target's path on.
     */
    default EntryConflictResolution resolve(OperationType type, FileItem source, FileItem existingTarget,
                                            String sourceName, String targetDisplayPath,
                                            String suggestedTargetName) throws IOException {
        return resolve(type, sourceName, targetDisplayPath, suggestedTargetName);
    }
}
