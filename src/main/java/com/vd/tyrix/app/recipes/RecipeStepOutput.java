package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

/**
 * What a step hands on to the next: its kind, its entries (never null) and, for a folder, its
 * location when it is known.
 */
record RecipeStepOutput(StepOutputKind kind, List<FileItem> entries, PanelLocation location) {
    static final RecipeStepOutput NONE = new RecipeStepOutput(StepOutputKind.NONE, List.of(), null);

    /**
     * Folders only are a DIRECTORY output, anything else ENTRIES; no entries are NONE.
     */
    static RecipeStepOutput entries(List<FileItem> entries) {
        if (entries.isEmpty()) {
            return NONE;
        }
        boolean folders = entries.stream().allMatch(FileItem::directory);
        return new RecipeStepOutput(folders ? StepOutputKind.DIRECTORY : StepOutputKind.ENTRIES, List.copyOf(entries), null);
    }

    /**
     * One new file; NONE when it could not be found again.
     */
    static RecipeStepOutput file(FileItem item) {
        return item == null ? NONE : new RecipeStepOutput(StepOutputKind.FILE, List.of(item), null);
    }
}
