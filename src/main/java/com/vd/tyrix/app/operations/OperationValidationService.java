/*
 * Runs checks before an operation starts, using the virtual file operations provider. A rejected
 * single-item transfer becomes a ValidationFailure with a title and a message for a warning
 * dialog. The trash checks combine the location's capability with the provider's answer.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationCapability;
import com.vd.tyrix.operations.OperationCapabilityMatrix;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

/** Performs pre-execution validations that need an operation-provider contract. */
public final class OperationValidationService {
    private final VirtualFileOperations virtualOperations;

    public OperationValidationService(VirtualFileOperations virtualOperations) {
        this.virtualOperations = virtualOperations;
    }

    public ValidationFailure validateSingleTransfer(
            OperationType operationType, List<FileItem> sources, PanelLocation target) {
        // Only exactly one source with a target is checked. Any other selection, like a passing
        // check, returns null, which means no failure.
        if (sources == null || sources.size() != 1 || target == null) {
            return null;
        }
        try {
            virtualOperations.validateSingleItemTransfer(sources.get(0), target);
            return null;
        } catch (IOException ex) {
            // The title comes from the operation type's presentation, and the exception's message
            // becomes the dialog text.
            OperationPresentation presentation = OperationPresentation.forType(operationType);
            return new ValidationFailure(presentation.errorTitle(), ex.getMessage(), JOptionPane.WARNING_MESSAGE);
        }
    }

    boolean canMoveToTrash(List<FileItem> sources) {
        return virtualOperations.canMoveToTrash(sources);
    }

    boolean shouldDeleteToTrash(PanelLocation sourceLocation, List<FileItem> selected) {
        // Both conditions must hold. Because && short-circuits, the provider is not asked when the
        // location lacks the move-to-trash capability.
        return OperationCapabilityMatrix.locationSupports(sourceLocation, OperationCapability.MOVE_TO_TRASH)
                && canMoveToTrash(selected);
    }

    /**
     * messageType carries a JOptionPane message constant; this class only creates WARNING_MESSAGE.
     */
    public record ValidationFailure(String title, String message, int messageType) {}
}
