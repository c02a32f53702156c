package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;

import java.util.Locale;

/**
 * The texts an operation shows: its progress dialog title and message, its error title and the
 * action word written to the log.
 */
public record OperationPresentation(String dialogTitle, String inProgressMessage, String errorTitle, String logAction) {
    public static OperationPresentation forType(OperationType type) {
        String key = type.name().toLowerCase(Locale.ROOT);
        return new OperationPresentation(
                I18n.tr("operation." + key + ".title"),
                I18n.tr("operation." + key + ".in_progress"),
                I18n.tr("operation." + key + ".error_title"),
                type.name()
        );
    }

    /**
     * The title of the report of a result: the error title only when something failed.
     */
    public String reportTitle(OperationResult result) {
        return result.failedCount() > 0 ? errorTitle : dialogTitle;
    }
}
