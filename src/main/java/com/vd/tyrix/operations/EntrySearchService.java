package com.vd.tyrix.operations;

/**
 * The choices of the file search that a search preset stores.
 */
public final class EntrySearchService {
    private EntrySearchService() {
    }

    /** How the name pattern is read. */
    public enum PatternMode {
        WILDCARD,
        REGEX
    }

    /** Which kinds of entries the search returns. */
    public enum EntryTypeFilter {
        ANY,
        FILES,
        DIRECTORIES
    }
}
