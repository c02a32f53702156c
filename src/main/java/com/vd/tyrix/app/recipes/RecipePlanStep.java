package com.vd.tyrix.app.recipes;

import com.vd.tyrix.operations.recipes.RecipeStep;

/**
 * One step of a run with its 1-based number and its resolved source and target; the target is
 * null when the step has none.
 */
record RecipePlanStep(int index, RecipeStep step, RecipeResolvedValue source, RecipeResolvedValue target) {
}
