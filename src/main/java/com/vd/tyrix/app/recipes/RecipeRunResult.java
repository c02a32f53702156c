package com.vd.tyrix.app.recipes;

/**
 * The status line and the step-by-step report of a finished run.
 */
record RecipeRunResult(String status, String report) {
}
