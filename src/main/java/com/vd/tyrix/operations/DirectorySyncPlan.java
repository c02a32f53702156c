package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

/**
 * Rows that make targetRoot match sourceRoot; every write goes to targetRoot.
 */
public record DirectorySyncPlan(PanelLocation sourceRoot, PanelLocation targetRoot, List<DirectorySyncPlanRow> rows) {
    public Summary summary() {
        int changes = (int) rows.stream().filter(row -> row.action().plannedChange()).count();
        int deletions = (int) rows.stream().filter(row -> row.action().deletion()).count();
        return new Summary(changes, deletions);
    }

    public record Summary(int changes, int deletions) {
    }
}
