/*
 * Checks the text report and the title built for a copy result that stopped early with one
 * NOT_FOUND failure.
 */
package com.vd.tyrix.app.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationFailureKind;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;

import java.util.List;

import org.junit.jupiter.api.Test;

class OperationResultReportFormatterTest {
    @Test
    void theReportCountsTheItemsAndIsTitledFailedOnlyWhenSomethingFailed() {
        // The report must read 6 items, 2 done, 1 skipped and 1 failed, which leaves 6 − 2 − 1 − 1
        // = 2 not started; the final true shows as "Stopped early".
        OperationResult result = new OperationResult(OperationType.COPY, 2, 1, 6, List.of("b.txt"),
                List.of(new OperationFailure("c.txt", "gone", OperationFailureKind.NOT_FOUND, false)),
                List.of(), List.of("local:/c.txt"), true);
        String report = OperationResultReportFormatter.format(result, "/from", "/to");
        // Each line only has to occur somewhere in the report; order and extra lines are not
        // checked.
        for (String line : List.of("Operation: Copy", "Status: Stopped early", "Source: /from", "Items: 6",
                "Done: 2", "Skipped: 1", "Failed: 1", "Can be retried: 1", "Not started: 2", "Not found: 1", "b.txt",
                "Message: gone")) {
            assertTrue(report.contains(line), () -> line + " missing in\n" + report);
        }
        OperationPresentation copy = OperationPresentation.forType(OperationType.COPY);
        // A result with a failure is titled "Copy failed"; the second result has none and gets
        // plain "Copy".
        assertEquals("Copy failed", copy.reportTitle(result));
        assertEquals("Copy", copy.reportTitle(new OperationResult(OperationType.COPY, 1, 1, 2, List.of("b.txt"), List.of())));
    }
}
