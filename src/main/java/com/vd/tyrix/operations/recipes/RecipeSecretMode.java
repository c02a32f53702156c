package com.vd.tyrix.operations.recipes;

/**
 * Where a step's password comes from: none (an extraction without a password), asked at each
 * run, or stored under the step's secret key.
 */
public enum RecipeSecretMode {
    NONE,
    PROMPT,
    STORED
}
