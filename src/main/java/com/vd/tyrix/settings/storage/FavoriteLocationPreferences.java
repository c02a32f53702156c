package com.vd.tyrix.settings.storage;

import com.vd.tyrix.favorites.FavoriteLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Keeps the favorites list in the user preferences: a count, then one id, provider and key per
 * position.
 */
public final class FavoriteLocationPreferences {
    /**
     * The node the list lives in; tests point it at a private node.
     */
    static Preferences node = Preferences.userRoot().node("com/vd/tyrix/favorites");

    private FavoriteLocationPreferences() {
    }

    /**
     * The saved favorites in order, never null entries; missing fields read as empty strings.
     */
    public static List<FavoriteLocation> getFavorites() {
        List<FavoriteLocation> favorites = new ArrayList<>();
        int count = node.getInt("count", 0);
        for (int index = 0; index < count; index++) {
            favorites.add(new FavoriteLocation(node.get(index + ".id", ""), node.get(index + ".provider", ""),
                    node.get(index + ".key", "")));
        }
        return favorites;
    }

    /**
     * Replaces the whole saved list; positions beyond the new end are removed.
     */
    public static void setFavorites(List<FavoriteLocation> favorites) {
        int oldCount = node.getInt("count", 0);
        for (int index = 0; index < favorites.size(); index++) {
            FavoriteLocation favorite = favorites.get(index);
            node.put(index + ".id", favorite.id());
            node.put(index + ".provider", favorite.providerId());
            node.put(index + ".key", favorite.displayPath());
        }
        for (int index = favorites.size(); index < oldCount; index++) {
            node.remove(index + ".id");
            node.remove(index + ".provider");
            node.remove(index + ".key");
        }
        node.putInt("count", favorites.size());
    }
}
