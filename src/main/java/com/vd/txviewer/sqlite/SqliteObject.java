package com.vd.txviewer.sqlite;

/**
 * One schema object discovered in an SQLite database.
 *
 * @param type SQLite object type such as table, view, index or trigger
 * @param name object name
 * @param tableName table or view name referenced by indexes and triggers
 * @param sql schema SQL if SQLite provides it
 */
record SqliteObject(String type, String name, String tableName, String sql) {

    /**
     * Nulls become empty strings, so equals, isBlank and equalsIgnoreCase calls elsewhere need no
     * null checks.
     */
    SqliteObject {
        type = type == null ? "" : type;
        name = name == null ? "" : name;
        tableName = tableName == null ? "" : tableName;
        sql = sql == null ? "" : sql;
    }

    /**
     * Whether this object can show row data.
     */
    boolean dataObject() {
        // Case-insensitive. Indexes, triggers and any other type never get row previews.
        return type.equalsIgnoreCase("table") || type.equalsIgnoreCase("view");
    }

    @Override
    public String toString() {
        // Shows, for example, "users (table)", or just the name when the type is blank.
        return type.isBlank() ? name : name + " (" + type + ")";
    }
}
