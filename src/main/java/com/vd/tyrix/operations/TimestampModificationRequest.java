/*
 * Immutable input for a timestamp update: the instant to set and whether to recurse into folders.
 */
package com.vd.tyrix.operations;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable request data for timestamp modification.
 */
public record TimestampModificationRequest(
        Instant modifiedAt,
        boolean includeDirectoryContents
) {
    /**
     * A null modifiedAt is rejected with a NullPointerException carrying the message "modifiedAt".
     */
    public TimestampModificationRequest {
        Objects.requireNonNull(modifiedAt, "modifiedAt");
    }
}
