package com.vd.tyrix.vfs;

import java.time.Instant;
import java.util.Set;

/**
 * The attributes a provider can change: flag toggles such as READ_ONLY and the modified time.
 */
public record EntryAttributes(Set<String> toggles, Instant modifiedAt) {
    public static final String READ_ONLY = "READ_ONLY";

    public EntryAttributes withModifiedAt(Instant modifiedAt) {
        return new EntryAttributes(toggles, modifiedAt);
    }
}
