package com.vd.tyrix.favorites;

import java.util.Objects;
import java.util.UUID;

/**
 * A saved location. displayPath holds the provider's persistence key, which is also what the
 * chooser shows and what resolves the favorite again.
 */
public record FavoriteLocation(String id, String providerId, String displayPath) {
    /**
     * A new favorite with a fresh random id.
     */
    public static FavoriteLocation create(String providerId, String persistenceKey) {
        return new FavoriteLocation(UUID.randomUUID().toString(), providerId, persistenceKey);
    }

    /**
     * False when any field is null or blank, as for an entry the preferences could not read.
     */
    public boolean valid() {
        return id != null && !id.isBlank() && providerId != null && !providerId.isBlank()
                && displayPath != null && !displayPath.isBlank();
    }

    public boolean sameLocation(String providerId, String key) {
        return Objects.equals(this.providerId, providerId) && Objects.equals(displayPath, key);
    }
}
