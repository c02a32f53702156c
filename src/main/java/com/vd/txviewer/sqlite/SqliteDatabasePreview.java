package com.vd.txviewer.sqlite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable SQLite database overview loaded from bounded table and view previews.
 *
 * @param schemaObjects all schema objects discovered in the database
 * @param dataObjects tables and views that show preview rows
 * @param previews bounded row previews per data object
 */
record SqliteDatabasePreview(
        List<SqliteObject> schemaObjects,
        List<SqliteObject> dataObjects,
        Map<String, SqliteTablePreview> previews) {

    /**
     * Null arguments become empty collections. The copies are unmodifiable, and Map.copyOf rejects
     * null keys and values.
     */
    SqliteDatabasePreview {
        schemaObjects = schemaObjects == null ? List.of() : List.copyOf(schemaObjects);
        dataObjects = dataObjects == null ? List.of() : List.copyOf(dataObjects);
        previews = previews == null ? Map.of() : Map.copyOf(previews);
    }

    /**
     * Returns the preview for one object or null if the object is null or not a data object.
     */
    SqliteTablePreview previewFor(SqliteObject object) {
        if (object == null) {
            return null;
        }
        return previews.get(key(object));
    }

    /**
     * A mutable map that the loader fills before building the immutable preview.
     */
    static Map<String, SqliteTablePreview> previewMap() {
        return new LinkedHashMap<>();
    }

    /**
     * The type is lowercased but the name keeps its case, so TABLE plus Users gives "table:Users".
     * Loading and lookup must both use this key.
     */
    static String key(SqliteObject object) {
        return object.type().toLowerCase(Locale.ROOT) + ":" + object.name();
    }
}
