/*
 * Keeps the saved list of favorite locations through FavoriteLocationPreferences. Each change
 * reads the current list again, builds a new list, writes the whole list back, and reports the
 * outcome as a FavoriteChange with a status. A panel location is matched by provider id and
 * trimmed persistence key, and a favorite object is matched by its id. resolve turns a favorite
 * back into a panel location through the panel persistence service.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.settings.storage.FavoriteLocationPreferences;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class FavoriteLocationService {
    private final PanelPersistenceService panelPersistenceService;

    public FavoriteLocationService(PanelPersistenceService panelPersistenceService) {
        // A null service is replaced by a new default instance, so the checks in canSave and
        // resolve can always use it.
        this.panelPersistenceService = panelPersistenceService == null
                ? new PanelPersistenceService()
                : panelPersistenceService;
    }

    public List<FavoriteLocation> favorites() {
        return FavoriteLocationPreferences.getFavorites();
    }

    /**
     * A location can be saved only when it has a non-blank persistence key and the persistence
     * service accepts it.
     */
    public boolean canSave(PanelLocation location) {
        return location != null
                && !persistenceKey(location).isBlank()
                && panelPersistenceService.canPersistLocation(location);
    }

    public boolean isFavorite(PanelLocation location) {
        return findFavorite(location) != null;
    }

    /**
     * Checks run in order: availability, then duplicates, then the new favorite is appended to the
     * end of the list and the list is saved.
     */
    public FavoriteChange add(PanelLocation location) {
        if (!canSave(location)) {
            return new FavoriteChange(FavoriteChangeStatus.UNAVAILABLE, null);
        }
        FavoriteLocation existing = findFavorite(location);
        if (existing != null) {
            return new FavoriteChange(FavoriteChangeStatus.ALREADY_EXISTS, existing);
        }
        FavoriteLocation favorite = FavoriteLocation.create(location.providerId(), persistenceKey(location));
        List<FavoriteLocation> updated = new ArrayList<>(favorites());
        updated.add(favorite);
        FavoriteLocationPreferences.setFavorites(updated);
        return new FavoriteChange(FavoriteChangeStatus.ADDED, favorite);
    }

    /**
     * An unknown location gives a null favorite here, which the other overload reports as
     * NOT_FOUND.
     */
    public FavoriteChange remove(PanelLocation location) {
        return remove(findFavorite(location));
    }

    public FavoriteChange remove(FavoriteLocation favorite) {
        FavoriteLocation existing = findFavorite(favorite);
        if (existing == null) {
            return new FavoriteChange(FavoriteChangeStatus.NOT_FOUND, null);
        }
        // Every stored entry with the same id is dropped, not only the first one found.
        List<FavoriteLocation> updated = favorites().stream()
                .filter(candidate -> !Objects.equals(candidate.id(), existing.id()))
                .toList();
        FavoriteLocationPreferences.setFavorites(updated);
        return new FavoriteChange(FavoriteChangeStatus.REMOVED, existing);
    }

    /**
     * The entry is swapped with the one at index plus offset, for example index 0 with offset 2
     * swaps positions 0 and 2. When the target falls outside the list, UNCHANGED is returned and
     * nothing is written.
     */
    public FavoriteChange move(FavoriteLocation favorite, int offset) {
        List<FavoriteLocation> updated = new ArrayList<>(favorites());
        int index = indexOfFavorite(updated, favorite);
        if (index < 0) {
            return new FavoriteChange(FavoriteChangeStatus.NOT_FOUND, null);
        }
        int targetIndex = index + offset;
        if (targetIndex < 0 || targetIndex >= updated.size()) {
            return new FavoriteChange(FavoriteChangeStatus.UNCHANGED, updated.get(index));
        }
        Collections.swap(updated, index, targetIndex);
        FavoriteLocationPreferences.setFavorites(updated);
        return new FavoriteChange(FavoriteChangeStatus.MOVED, updated.get(targetIndex));
    }

    public PanelLocation resolve(FavoriteLocation favorite) {
        if (favorite == null || !favorite.valid()) {
            return null;
        }
        // The stored display path is resolved again, and the result is rejected when it belongs to
        // a different provider than the favorite.
        PanelLocation location = panelPersistenceService.resolveStoredLocation(favorite.displayPath());
        if (location == null || !Objects.equals(location.providerId(), favorite.providerId())) {
            return null;
        }
        return location;
    }

    /**
     * A location with no usable key matches nothing; otherwise the first favorite with the same
     * provider id and key wins.
     */
    private FavoriteLocation findFavorite(PanelLocation location) {
        String key = persistenceKey(location);
        if (location == null || key.isBlank()) {
            return null;
        }
        return favorites().stream()
                .filter(favorite -> favorite.sameLocation(location.providerId(), key))
                .findFirst()
                .orElse(null);
    }

    /**
     * Null keys and runtime failures from the provider both become an empty string, which canSave
     * and findFavorite treat as not saveable.
     */
    private static String persistenceKey(PanelLocation location) {
        if (location == null) {
            return "";
        }
        try {
            String key = location.provider().persistenceKey(location);
            return key == null ? "" : key.trim();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    private FavoriteLocation findFavorite(FavoriteLocation favorite) {
        List<FavoriteLocation> currentFavorites = favorites();
        int index = indexOfFavorite(currentFavorites, favorite);
        return index < 0 ? null : currentFavorites.get(index);
    }

    /**
     * Matches by id alone, skipping null entries, and returns -1 for null inputs or when no entry
     * matches.
     */
    private int indexOfFavorite(List<FavoriteLocation> favorites, FavoriteLocation favorite) {
        if (favorites == null || favorite == null) {
            return -1;
        }
        for (int index = 0; index < favorites.size(); index++) {
            FavoriteLocation candidate = favorites.get(index);
            if (candidate != null && Objects.equals(candidate.id(), favorite.id())) {
                return index;
            }
        }
        return -1;
    }

    public enum FavoriteChangeStatus {
        ADDED,
        ALREADY_EXISTS,
        REMOVED,
        MOVED,
        UNCHANGED,
        NOT_FOUND,
        UNAVAILABLE
    }

    /**
     * favorite is null for UNAVAILABLE and NOT_FOUND, and otherwise holds the entry that was
     * affected.
     */
    public record FavoriteChange(FavoriteChangeStatus status, FavoriteLocation favorite) {
    }
}
