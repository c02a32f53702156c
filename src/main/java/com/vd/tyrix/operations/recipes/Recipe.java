package com.vd.tyrix.operations.recipes;

import java.util.List;

/**
 * A saved, named chain of steps that run in order.
 */
public record Recipe(String name, List<RecipeStep> steps) {
}
