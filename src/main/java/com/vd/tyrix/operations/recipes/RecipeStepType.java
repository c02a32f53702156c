package com.vd.tyrix.operations.recipes;

/**
 * The kinds of work a recipe step does.
 */
public enum RecipeStepType {
    COPY,
    ARCHIVE,
    TXVAULT,
    EXTRACT,
    RENAME,
    TIMESTAMP,
    DELETE;

    /**
     * The steps that write into a target folder.
     */
    public boolean requiresTarget() {
        return this == COPY || this == ARCHIVE || this == TXVAULT || this == EXTRACT;
    }

    /**
     * Whether the previous step's output can be this step's source: EXTRACT needs an archive file
     * (or copied entries, of which it takes the first), the others any entries at all.
     */
    public boolean acceptsPreviousSource(StepOutputKind kind) {
        return this == EXTRACT ? kind == StepOutputKind.FILE || kind == StepOutputKind.ENTRIES : kind != StepOutputKind.NONE;
    }

    /**
     * Only a folder output can be a target.
     */
    public boolean acceptsPreviousTarget(StepOutputKind kind) {
        return kind == StepOutputKind.DIRECTORY;
    }
}
