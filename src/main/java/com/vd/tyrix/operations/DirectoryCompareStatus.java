/*
 * Eight compare outcomes, each tied to a label key for dialog text, with two classifying helpers.
 */
package com.vd.tyrix.operations;

public enum DirectoryCompareStatus {
    ONLY_LEFT("dialog.directory_compare_status_only_left"),
    ONLY_RIGHT("dialog.directory_compare_status_only_right"),
    DIFFERENT("dialog.directory_compare_status_different"),
    EQUAL("dialog.directory_compare_status_equal"),
    TYPE_CONFLICT("dialog.directory_compare_status_type_conflict"),
    LEFT_INACCESSIBLE("dialog.directory_compare_status_left_inaccessible"),
    RIGHT_INACCESSIBLE("dialog.directory_compare_status_right_inaccessible"),
    INACCESSIBLE("dialog.directory_compare_status_inaccessible");

    private final String labelKey;

    DirectoryCompareStatus(String labelKey) {
        this.labelKey = labelKey;
    }

    public String labelKey() {
        return labelKey;
    }

    /**
     * Every status except EQUAL counts, including all three inaccessible ones.
     */
    public boolean difference() {
        return this != EQUAL;
    }

    /**
     * This is true for exactly the three inaccessible statuses.
     */
    public boolean inaccessible() {
        return this == LEFT_INACCESSIBLE || this == RIGHT_INACCESSIBLE || this == INACCESSIBLE;
    }
}
