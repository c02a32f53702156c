/*
 * Saved search settings: a name pattern, which places to search, an optional content search and
 * several filters kept as raw text. The canonical constructor normalizes its inputs, so the other
 * constructor, defaults() and hasCriteria() can rely on non-null fields. hasCriteria() then
 * reports whether any filter would narrow the search.
 */
package com.vd.tyrix.operations;

public record SearchPresetOptions(
        String namePattern,
        boolean currentFolder,
        boolean documents,
        boolean downloads,
        boolean desktop,
        boolean home,
        boolean currentDrive,
        boolean allLocalDrives,
        boolean contentSearchEnabled,
        String contentText,
        boolean includeArchives,
        EntrySearchService.PatternMode patternMode,
        boolean caseSensitive,
        EntrySearchService.EntryTypeFilter typeFilter,
        String minSizeText,
        String maxSizeText,
        String modifiedFromText,
        String modifiedToText,
        String excludePatternsText,
        String maxDepthText
) {
    /**
     * Runs for every construction path, because the other constructor delegates here. Null strings
     * become empty, null enums fall back to WILDCARD and ANY, and most text fields are also
     * trimmed.
     */
    public SearchPresetOptions {
        namePattern = normalize(namePattern);
        // Content text and exclude patterns are only null-checked, not trimmed, so their edge and
        // inner spaces are kept.
        contentText = contentText == null ? "" : contentText;
        // Relies on contentText already being non-null; enabling content search with "   " yields
        // false, so an empty content search is never stored.
        contentSearchEnabled = contentSearchEnabled && !contentText.isBlank();
        patternMode = patternMode == null ? EntrySearchService.PatternMode.WILDCARD : patternMode;
        typeFilter = typeFilter == null ? EntrySearchService.EntryTypeFilter.ANY : typeFilter;
        minSizeText = normalize(minSizeText);
        maxSizeText = normalize(maxSizeText);
        modifiedFromText = normalize(modifiedFromText);
        modifiedToText = normalize(modifiedToText);
        excludePatternsText = excludePatternsText == null ? "" : excludePatternsText;
        maxDepthText = normalize(maxDepthText);
    }

    /**
     * Argument list without caseSensitive; it delegates with case sensitivity off.
     */
    public SearchPresetOptions(
            String namePattern,
            boolean currentFolder,
            boolean documents,
            boolean downloads,
            boolean desktop,
            boolean home,
            boolean currentDrive,
            boolean allLocalDrives,
            boolean contentSearchEnabled,
            String contentText,
            boolean includeArchives,
            EntrySearchService.PatternMode patternMode,
            EntrySearchService.EntryTypeFilter typeFilter,
            String minSizeText,
            String maxSizeText,
            String modifiedFromText,
            String modifiedToText,
            String excludePatternsText,
            String maxDepthText
    ) {
        this(
                namePattern,
                currentFolder,
                documents,
                downloads,
                desktop,
                home,
                currentDrive,
                allLocalDrives,
                contentSearchEnabled,
                contentText,
                includeArchives,
                patternMode,
                false,
                typeFilter,
                minSizeText,
                maxSizeText,
                modifiedFromText,
                modifiedToText,
                excludePatternsText,
                maxDepthText
        );
    }

    /**
     * Searches only the current folder with no pattern or filters, so hasCriteria() returns false
     * for it.
     */
    public static SearchPresetOptions defaults() {
        return new SearchPresetOptions(
                "",
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                "",
                false,
                EntrySearchService.PatternMode.WILDCARD,
                false,
                EntrySearchService.EntryTypeFilter.ANY,
                "",
                "",
                "",
                "",
                "",
                ""
        );
    }

    /**
     * Location flags, includeArchives, patternMode and caseSensitive do not count. For example, a
     * preset whose only setting is a typeFilter other than ANY, or a namePattern of "*.txt",
     * counts as having criteria.
     */
    public boolean hasCriteria() {
        return !namePattern.isBlank()
                || contentSearchEnabled
                || typeFilter != EntrySearchService.EntryTypeFilter.ANY
                || !minSizeText.isBlank()
                || !maxSizeText.isBlank()
                || !modifiedFromText.isBlank()
                || !modifiedToText.isBlank()
                || !excludePatternsText.isBlank()
                || !maxDepthText.isBlank();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
