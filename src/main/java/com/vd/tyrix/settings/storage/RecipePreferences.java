/*
 * Saves recipes to one user-preferences node as flat keys and loads them back. setRecipes clears
 * the node and writes "i.name", "i.steps" and one "i.j.<field>" key per step field for each recipe
 * i and step j, then the overall "count". getRecipes walks the same counts back and rebuilds each
 * step through readStep. Enum fields are stored by constant name and read through value, so an
 * unknown name falls back instead of failing. Every missing field takes its value from
 * RecipeStep.defaults for the step's stored type.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.operations.recipes.Recipe;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps the saved recipes in the user preferences: a count, then per recipe its name and step
 * count, and per step one key for each field ("0.1.type" is the type of the first recipe's second
 * step).
 */
public final class RecipePreferences {
    /**
     * Every key sits directly in this node, and no child nodes are used.
     */
    private static final Preferences NODE = Preferences.userRoot().node("com/vd/tyrix/recipes");

    private RecipePreferences() {
    }

    /**
     * The saved recipes in order; a missing or unknown field reads as the default of the step's
     * type.
     */
    public static List<Recipe> getRecipes() {
        List<Recipe> recipes = new ArrayList<>();
        int count = NODE.getInt("count", 0);
        for (int index = 0; index < count; index++) {
            List<RecipeStep> steps = new ArrayList<>();
            // A recipe without a ".steps" key reads as having no steps, and its name falls back to
            // an empty string.
            int stepCount = NODE.getInt(index + ".steps", 0);
            for (int step = 0; step < stepCount; step++) {
                // The prefix ends in a dot so readStep can append field names; recipe 1, step 0
                // gives "1.0." and the key "1.0.type".
                steps.add(readStep(index + "." + step + "."));
            }
            recipes.add(new Recipe(NODE.get(index + ".name", ""), steps));
        }
        return recipes;
    }

    /**
     * Replaces all saved recipes.
     */
    public static void setRecipes(List<Recipe> recipes) {
        try {
            NODE.clear();
        } catch (BackingStoreException ex) {
            // Keys left over beyond the new counts are never read.
        }
        for (int index = 0; index < recipes.size(); index++) {
            Recipe recipe = recipes.get(index);
            NODE.put(index + ".name", recipe.name());
            NODE.putInt(index + ".steps", recipe.steps().size());
            for (int step = 0; step < recipe.steps().size(); step++) {
                writeStep(index + "." + step + ".", recipe.steps().get(step));
            }
        }
        // Written after all recipes; getRecipes reads only indexes below this count.
        NODE.putInt("count", recipes.size());
    }

    private static RecipeStep readStep(String prefix) {
        // The type is read first because its defaults supply every other fallback. A missing or
        // unknown type becomes COPY, and a missing "target" then reads as OTHER_PANEL because COPY
        // requires a target.
        RecipeStep defaults = RecipeStep.defaults(value(prefix + "type", RecipeStepType.COPY));
        return new RecipeStep(
                defaults.type(),
                value(prefix + "source", defaults.source()),
                value(prefix + "target", defaults.target()),
                value(prefix + "conflict", defaults.conflictPolicy()),
                NODE.get(prefix + "name_template", defaults.nameTemplate()),
                NODE.get(prefix + "rename_template", defaults.renameTemplate()),
                value(prefix + "format", defaults.archiveFormat()),
                value(prefix + "method", defaults.compressionMethod()),
                value(prefix + "level", defaults.compressionLevel()),
                value(prefix + "encryption", defaults.encryption()),
                value(prefix + "secret_mode", defaults.secretMode()),
                NODE.get(prefix + "secret_key", defaults.secretKey()),
                NODE.get(prefix + "timestamp", defaults.timestamp()),
                NODE.getBoolean(prefix + "include_contents", defaults.includeDirectoryContents()),
                NODE.getBoolean(prefix + "permanent_delete", defaults.permanentDelete()));
    }

    private static void writeStep(String prefix, RecipeStep step) {
        // Each enum field is stored by its constant name, so none may be null or name() throws;
        // Preferences also rejects a null string value.
        NODE.put(prefix + "type", step.type().name());
        NODE.put(prefix + "source", step.source().name());
        NODE.put(prefix + "target", step.target().name());
        NODE.put(prefix + "conflict", step.conflictPolicy().name());
        NODE.put(prefix + "name_template", step.nameTemplate());
        NODE.put(prefix + "rename_template", step.renameTemplate());
        NODE.put(prefix + "format", step.archiveFormat().name());
        NODE.put(prefix + "method", step.compressionMethod().name());
        NODE.put(prefix + "level", step.compressionLevel().name());
        NODE.put(prefix + "encryption", step.encryption().name());
        NODE.put(prefix + "secret_mode", step.secretMode().name());
        NODE.put(prefix + "secret_key", step.secretKey());
        NODE.put(prefix + "timestamp", step.timestamp());
        NODE.putBoolean(prefix + "include_contents", step.includeDirectoryContents());
        NODE.putBoolean(prefix + "permanent_delete", step.permanentDelete());
    }

    /**
     * A missing key looks up the fallback's own name and so returns the fallback. A name that no
     * constant has makes valueOf throw IllegalArgumentException, which also yields the fallback.
     */
    private static <E extends Enum<E>> E value(String key, E fallback) {
        try {
            return Enum.valueOf(fallback.getDeclaringClass(), NODE.get(key, fallback.name()));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
