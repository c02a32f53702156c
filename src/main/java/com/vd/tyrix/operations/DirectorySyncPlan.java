package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows that make targetRoot match sourceRoot; every write goes to targetRoot.
 */
public record DirectorySyncPlan(PanelLocation sourceRoot, PanelLocation targetRoot, List<DirectorySyncPlanRow> rows) {
    /**
     * The plan that makes one side of a compare match the other: entries only in the source are
     * created or copied, different files updated and entries only in the target deleted. Equal
     * rows are left out; type conflicts and inaccessible rows stay as NONE and are skipped. Rows
     * below a deleted or skipped folder are left out, since that row covers them.
     */
    public static DirectorySyncPlan fromCompare(DirectoryCompareResult result, boolean leftToRight) {
        List<DirectorySyncPlanRow> rows = new ArrayList<>();
        Set<String> coveredFolders = new HashSet<>();
        for (DirectoryCompareRow row : result.rows()) {
            if (!row.status().difference() || underAny(row.relativePath(), coveredFolders)) {
                continue;
            }
            DirectorySyncAction action = actionFor(row, leftToRight);
            DirectoryEntrySnapshot target = leftToRight ? row.right() : row.left();
            if (!action.plannedChange() || action.deletion() && target.directory()) {
                coveredFolders.add(row.relativePath());
            }
            rows.add(new DirectorySyncPlanRow(row.relativePath(), action, row));
        }
        return leftToRight
                ? new DirectorySyncPlan(result.leftRoot(), result.rightRoot(), rows)
                : new DirectorySyncPlan(result.rightRoot(), result.leftRoot(), rows);
    }

    public Summary summary() {
        int changes = (int) rows.stream().filter(row -> row.action().plannedChange()).count();
        int deletions = (int) rows.stream().filter(row -> row.action().deletion()).count();
        return new Summary(changes, deletions);
    }

    private static DirectorySyncAction actionFor(DirectoryCompareRow row, boolean leftToRight) {
        DirectoryEntrySnapshot source = leftToRight ? row.left() : row.right();
        return switch (row.status()) {
            case DIFFERENT -> leftToRight ? DirectorySyncAction.UPDATE_RIGHT : DirectorySyncAction.UPDATE_LEFT;
            case ONLY_LEFT, ONLY_RIGHT -> {
                if (source == null) {
                    yield leftToRight ? DirectorySyncAction.DELETE_RIGHT : DirectorySyncAction.DELETE_LEFT;
                }
                if (source.directory()) {
                    yield leftToRight ? DirectorySyncAction.CREATE_DIRECTORY_RIGHT : DirectorySyncAction.CREATE_DIRECTORY_LEFT;
                }
                yield leftToRight ? DirectorySyncAction.COPY_FILE_TO_RIGHT : DirectorySyncAction.COPY_FILE_TO_LEFT;
            }
            default -> DirectorySyncAction.NONE;
        };
    }

    /**
     * True when one of the folders is an ancestor of the path: "a" covers "a/b" but not "ab".
     */
    private static boolean underAny(String relativePath, Set<String> folders) {
        for (int slash = relativePath.indexOf('/'); slash > 0; slash = relativePath.indexOf('/', slash + 1)) {
            if (folders.contains(relativePath.substring(0, slash))) {
                return true;
            }
        }
        return false;
    }

    /**
     * changes counts every row with a planned change, deletions included.
     */
    public record Summary(int changes, int deletions) {
    }
}
