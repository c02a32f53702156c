package com.vd.tyrix.operations.recipes;

/**
 * What a recipe step hands on to the next one: nothing, one new file (an archive or container),
 * entries, or folders.
 */
public enum StepOutputKind {
    NONE,
    FILE,
    ENTRIES,
    DIRECTORY
}
