package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * New names for a batch of entries in one folder. Items whose name stays are left out. The plan
 * can run, one rename after another, only when every new name is valid, no two items get the same
 * name, and no new name is held by an entry already in the folder (another item of the batch
 * included, so renames never depend on their order).
 */
public final class BatchRenamePlan {
    private final List<Row> renames;
    private final boolean executable;

    private BatchRenamePlan(List<Row> renames, boolean executable) {
        this.renames = renames;
        this.executable = executable;
    }

    /**
     * @param existingSiblings the entries of the items' folder, the items themselves included
     * @param targetName the new name of each item
     */
    public static BatchRenamePlan createFromTargetNames(List<FileItem> items, List<FileItem> existingSiblings,
                                                        Function<FileItem, String> targetName) {
        Set<String> taken = new HashSet<>();
        for (FileItem sibling : existingSiblings) {
            taken.add(sibling.fileName());
        }
        List<Row> renames = new ArrayList<>();
        Set<String> newNames = new HashSet<>();
        boolean executable = true;
        for (FileItem item : items) {
            String name = targetName.apply(item);
            if (name != null && name.equals(item.fileName())) {
                continue;
            }
            try {
                FileNameValidator.requireValidName(name);
            } catch (IOException invalid) {
                executable = false;
            }
            executable &= newNames.add(name) && !taken.contains(name);
            renames.add(new Row(item, name));
        }
        return new BatchRenamePlan(List.copyOf(renames), executable);
    }

    public boolean executable() {
        return executable;
    }

    public List<Row> renames() {
        return renames;
    }

    /**
     * One item and the name it gets.
     */
    public record Row(FileItem item, String targetName) {
    }
}
