package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

/**
 * A step's source or target as the run sees it: the previous step's result, the run's temporary
 * folder (which wins over previousResult), or the fixed entries and location.
 */
record RecipeResolvedValue(boolean previousResult, boolean temporary, List<FileItem> entries, PanelLocation location) {
}
