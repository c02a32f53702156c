/*
 * Opens an SQLite file over a read-only JDBC connection and lists tables, views, indexes and
 * triggers from sqlite_schema. It then builds a row-capped preview for each table and view. load
 * sorts the data objects by type, then by name, ignoring case. For each object,
 * previewObjectSafely probes the column labels and runs a limited SELECT, turning any SQLException
 * into an error preview so one unreadable object does not stop the rest. Identifiers pass through
 * quoteIdentifier before entering SQL. Each preview's schema text is gathered from every object
 * that has that name or is attached to it.
 */
package com.vd.txviewer.sqlite;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sqlite.SQLiteConfig;

/**
 * Loads bounded read-only SQLite database previews for TxViewer.
 */
final class SqliteDatabasePreviewLoader {

    private SqliteDatabasePreviewLoader() {
    }

    /**
     * maxRows must be at least 1 and is checked before any connection opens. The connection closes
     * when load returns, so every value is already copied into records by then.
     */
    static SqliteDatabasePreview load(Path databasePath, int maxRows) throws SQLException {
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be positive");
        }
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        try (Connection connection = config.createConnection("jdbc:sqlite:" + databasePath.toAbsolutePath())) {
            configureReadOnly(connection);
            List<SqliteObject> objects = loadSchemaObjects(connection);
            // Case-insensitive ordering by type puts every table before every view ("table" <
            // "view").
            List<SqliteObject> dataObjects = objects.stream()
                    .filter(SqliteObject::dataObject)
                    .sorted(Comparator
                            .comparing(SqliteObject::type, String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(SqliteObject::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // Keys combine the lowercased type and the exact name, e.g. "table:Users", which
            // previewFor rebuilds for lookups.
            Map<String, SqliteTablePreview> previews = SqliteDatabasePreview.previewMap();
            for (SqliteObject object : dataObjects) {
                previews.put(SqliteDatabasePreview.key(object), previewObjectSafely(connection, objects, object, maxRows));
            }
            return new SqliteDatabasePreview(objects, dataObjects, previews);
        }
    }

    private static void configureReadOnly(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // These pragmas are advisory safeguards around the read-only JDBC connection.
            statement.execute("PRAGMA query_only = ON");
            // Waits up to 1000 ms on a locked database before a statement fails.
            statement.execute("PRAGMA busy_timeout = 1000");
            // Keeps SQLite's temporary structures in memory rather than in files.
            statement.execute("PRAGMA temp_store = MEMORY");
        }
    }

    private static List<SqliteObject> loadSchemaObjects(Connection connection) throws SQLException {
        // Orders tables, views, indexes, then triggers, each by lowercased name with the exact
        // name as tiebreak.
        String sql = """
                SELECT type, name, tbl_name, sql
                FROM sqlite_schema
                WHERE type IN ('table', 'view', 'index', 'trigger')
                ORDER BY
                  CASE type WHEN 'table' THEN 0 WHEN 'view' THEN 1 WHEN 'index' THEN 2 WHEN 'trigger' THEN 3 ELSE 4 END,
                  lower(name), name
                """;
        List<SqliteObject> objects = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                objects.add(new SqliteObject(
                        resultSet.getString("type"),
                        resultSet.getString("name"),
                        resultSet.getString("tbl_name"),
                        resultSet.getString("sql")));
            }
        }
        return objects;
    }

    private static SqliteTablePreview previewObject(
            Connection connection,
            List<SqliteObject> schemaObjects,
            SqliteObject object,
            int maxRows) throws SQLException {
        // Labels come from a LIMIT 0 probe, and the query asks for one extra row. With maxRows
        // 100, up to 101 rows are fetched, and the 101st only sets truncated.
        List<String> columns = columnNames(connection, object.name());
        String sql = previewSql(object, columns, maxRows + 1);
        List<List<Object>> rows = new ArrayList<>();
        boolean truncated = false;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metadata = resultSet.getMetaData();
            List<String> effectiveColumns = effectiveColumns(columns, metadata);
            // The bound is checked before copying, so at most maxRows rows are kept and truncated
            // is true only when another row really exists.
            while (resultSet.next()) {
                if (rows.size() >= maxRows) {
                    truncated = true;
                    break;
                }
                List<Object> row = new ArrayList<>();
                // Values are read by position, so this relies on the labels being in the query's
                // column order. A table projection lists the probed columns in that order, and a
                // view uses *, which gives the same order as the probe.
                for (int index = 1; index <= effectiveColumns.size(); index++) {
                    row.add(resultSet.getObject(index));
                }
                rows.add(row);
            }
            // An empty error string marks the preview as successful for failed().
            return new SqliteTablePreview(object, effectiveColumns, rows, schemaFor(schemaObjects, object), truncated, "");
        }
    }

    private static SqliteTablePreview previewObjectSafely(
            Connection connection,
            List<SqliteObject> schemaObjects,
            SqliteObject object,
            int maxRows) {
        try {
            return previewObject(connection, schemaObjects, object, maxRows);
        } catch (SQLException ex) {
            // A failed object keeps its schema text but has no columns or rows; the error is the
            // exception message, or "SQLite error" when that is blank.
            return new SqliteTablePreview(object, List.of(), List.of(), schemaFor(schemaObjects, object),
                    false, safeMessage(ex));
        }
    }

    private static List<String> columnNames(Connection connection, String objectName) throws SQLException {
        // LIMIT 0 returns no rows but still exposes result metadata. Blank labels become "column"
        // plus the 1-based position, e.g. column3.
        String sql = "SELECT * FROM " + quoteIdentifier(objectName) + " LIMIT 0";
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metadata = resultSet.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int index = 1; index <= metadata.getColumnCount(); index++) {
                String name = metadata.getColumnLabel(index);
                columns.add(name == null || name.isBlank() ? "column" + index : name);
            }
            return columns;
        }
    }

    private static List<String> effectiveColumns(List<String> columns, ResultSetMetaData metadata) throws SQLException {
        // Falls back to the preview query's own labels only when the probe returned none.
        if (columns != null && !columns.isEmpty()) {
            return columns;
        }
        List<String> effective = new ArrayList<>();
        for (int index = 1; index <= metadata.getColumnCount(); index++) {
            String name = metadata.getColumnLabel(index);
            effective.add(name == null || name.isBlank() ? "column" + index : name);
        }
        return effective;
    }

    private static String previewSql(SqliteObject object, List<String> columns, int limit) {
        String projection;
        // For tables, each column is wrapped so blob values come back as text such as "<binary 12
        // bytes>" instead of raw bytes. Views use * and return values as stored.
        if (object.type().equalsIgnoreCase("table") && columns != null && !columns.isEmpty()) {
            projection = columns.stream()
                    .map(column -> "CASE WHEN typeof(" + quoteIdentifier(column)
                            + ") = 'blob' THEN printf('<binary %d bytes>', length(" + quoteIdentifier(column)
                            + ")) ELSE " + quoteIdentifier(column) + " END AS " + quoteIdentifier(column))
                    .collect(Collectors.joining(", "));
        } else {
            projection = "*";
        }
        return "SELECT " + projection + " FROM " + quoteIdentifier(object.name()) + " LIMIT " + limit;
    }

    /**
     * Joins the object's own SQL with that of every index or trigger whose tbl_name equals its
     * name, separated by a blank line.
     */
    private static String schemaFor(List<SqliteObject> schemaObjects, SqliteObject object) {
        return schemaObjects.stream()
                .filter(candidate -> candidate.name().equals(object.name()) || candidate.tableName().equals(object.name()))
                .map(SqliteDatabasePreviewLoader::schemaLine)
                .filter(line -> !line.isBlank())
                .collect(Collectors.joining(System.lineSeparator() + System.lineSeparator()));
    }

    /**
     * Objects stored without SQL, such as automatic indexes, get a comment line like "-- index
     * name".
     */
    private static String schemaLine(SqliteObject object) {
        if (!object.sql().isBlank()) {
            return object.sql();
        }
        return "-- " + object.type() + " " + object.name();
    }

    /**
     * Wraps the identifier in double quotes and doubles each embedded quote, e.g. my"t becomes
     * "my""t". Null becomes "".
     */
    static String quoteIdentifier(String identifier) {
        String safeIdentifier = identifier == null ? "" : identifier;
        return "\"" + safeIdentifier.replace("\"", "\"\"") + "\"";
    }

    private static String safeMessage(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? "SQLite error"
                : throwable.getMessage();
    }
}
