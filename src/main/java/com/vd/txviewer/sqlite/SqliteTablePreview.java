package com.vd.txviewer.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounded preview of one SQLite table or view.
 *
 * @param object object represented by this preview
 * @param columns result column labels
 * @param rows copied row values in column order
 * @param schema schema SQL or a compact fallback description
 * @param truncated true if more rows existed than the configured bound
 * @param error object-specific preview error, if the object could not be read
 */
record SqliteTablePreview(
        SqliteObject object,
        List<String> columns,
        List<List<Object>> rows,
        String schema,
        boolean truncated,
        String error) {

    /**
     * Null arguments become empty values. Each row is copied, so later changes to the caller's
     * lists do not show here.
     */
    SqliteTablePreview {
        columns = columns == null ? List.of() : List.copyOf(columns);
        rows = rows == null ? List.of() : rows.stream().map(SqliteTablePreview::copyRow).toList();
        schema = schema == null ? "" : schema;
        error = error == null ? "" : error;
    }

    /**
     * Failure depends only on the error text. A readable object with zero rows is not a failure.
     */
    boolean failed() {
        return !error.isBlank();
    }

    /**
     * Copies through ArrayList because SQL NULL cells arrive as null, which List.copyOf would
     * reject.
     */
    private static List<Object> copyRow(List<Object> row) {
        if (row == null || row.isEmpty()) {
            return List.of();
        }
        return Collections.unmodifiableList(new ArrayList<>(row));
    }
}
