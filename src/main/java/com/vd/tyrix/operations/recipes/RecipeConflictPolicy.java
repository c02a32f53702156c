package com.vd.tyrix.operations.recipes;

import com.vd.tyrix.operations.ConflictStrategy;

/**
 * What a step does when a target name is taken: ask the user, or answer every conflict the same
 * way.
 */
public enum RecipeConflictPolicy {
    ASK(null),
    OVERWRITE(ConflictStrategy.OVERWRITE),
    SKIP(ConflictStrategy.SKIP),
    RENAME(ConflictStrategy.RENAME),
    CANCEL(ConflictStrategy.CANCEL);

    private final ConflictStrategy strategy;

    RecipeConflictPolicy(ConflictStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * The fixed answer; null for ASK.
     */
    public ConflictStrategy strategy() {
        return strategy;
    }
}
