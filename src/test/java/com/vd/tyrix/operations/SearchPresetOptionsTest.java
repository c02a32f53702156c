/*
 * Checks how SearchPresetOptions cleans the form's raw values and which values count as search
 * criteria. Nulls fall back to defaults. Size and depth texts are trimmed, while the content and
 * exclude texts are kept as typed.
 */
package com.vd.tyrix.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SearchPresetOptionsTest {
    @Test
    void formValuesAreNormalised() {
        // Null enum arguments become WILDCARD and ANY, and a null maximum size becomes an empty
        // string.
        SearchPresetOptions options = new SearchPresetOptions(" *.txt ", true, false, false, false, false, false,
                false, true, "  ", false, null, null, " 10 ", null, "", null, " a ", " 3 ");

        assertEquals("*.txt", options.namePattern());
        assertFalse(options.contentSearchEnabled());
        assertEquals("  ", options.contentText());
        assertEquals(EntrySearchService.PatternMode.WILDCARD, options.patternMode());
        assertFalse(options.caseSensitive());
        assertEquals(EntrySearchService.EntryTypeFilter.ANY, options.typeFilter());
        assertEquals("10", options.minSizeText());
        assertEquals("", options.maxSizeText());
        assertEquals(" a ", options.excludePatternsText());
        assertEquals("3", options.maxDepthText());
        // The trimmed name pattern gives this preset a criterion.
        assertTrue(options.hasCriteria());
    }

    @Test
    void onlyNarrowingValuesCountAsCriteria() {
        assertFalse(SearchPresetOptions.defaults().hasCriteria());
        // A blank name pattern plus flags and REGEX mode alone narrow nothing, so no criteria.
        assertFalse(new SearchPresetOptions(" ", false, true, true, true, true, true, true, false, "x", true,
                EntrySearchService.PatternMode.REGEX, true, null, "", "", "", "", "", "").hasCriteria());
        // A type filter of DIRECTORIES narrows the results on its own and counts as a criterion.
        assertTrue(new SearchPresetOptions("", true, false, false, false, false, false, false, false, "", false,
                null, false, EntrySearchService.EntryTypeFilter.DIRECTORIES, "", "", "", "", "", "").hasCriteria());
    }
}
