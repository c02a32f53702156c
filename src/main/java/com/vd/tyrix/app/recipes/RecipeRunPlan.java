package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.recipes.Recipe;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipe with each step's source and target resolved for one run.
 */
record RecipeRunPlan(Recipe recipe, List<RecipePlanStep> steps) {
    /**
     * Resolves the steps against the entries the run starts from and the other panel's folder; a
     * step without a target gets none.
     */
    static RecipeRunPlan resolve(Recipe recipe, List<FileItem> selection, PanelLocation otherPanel) {
        List<RecipePlanStep> steps = new ArrayList<>();
        RecipeResolvedValue previous = new RecipeResolvedValue(true, false, List.of(), null);
        for (RecipeStep step : recipe.steps()) {
            RecipeResolvedValue source = step.source() == RecipeStep.Source.PREVIOUS_RESULT
                    ? previous : new RecipeResolvedValue(false, false, List.copyOf(selection), null);
            RecipeResolvedValue target = switch (step.target()) {
                case NONE -> null;
                case OTHER_PANEL -> new RecipeResolvedValue(false, false, List.of(), otherPanel);
                case PREVIOUS_RESULT -> previous;
                case TEMPORARY -> new RecipeResolvedValue(false, true, List.of(), null);
            };
            steps.add(new RecipePlanStep(steps.size() + 1, step, source, target));
        }
        return new RecipeRunPlan(recipe, steps);
    }
}
