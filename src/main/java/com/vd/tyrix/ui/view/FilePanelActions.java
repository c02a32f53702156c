package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Runs what a drop on a panel asks for through the window's copy and move, the same path as F5
 * and F6. The operation starts once the drop has finished, so that its dialogs do not open inside
 * the drag.
 */
public final class FilePanelActions {
    private final Transfer copy;
    private final Transfer move;

    /**
     * Takes FileOperationController's copy and move.
     */
    public FilePanelActions(Transfer copy, Transfer move) {
        this.copy = copy;
        this.move = move;
    }

    /**
     * Copies the dragged entries into the destination, or moves them when asked; files from
     * another program are copied, and those that can no longer be read are left out. False when
     * there is nothing to drop.
     */
    boolean performDrop(PanelLocation destination, FilePanelTransferHandler.DragPayload payload,
                        List<Path> externalFiles, boolean move) {
        if (destination == null) {
            return false;
        }
        if (payload != null) {
            Transfer transfer = move ? this.move : copy;
            SwingUtilities.invokeLater(() -> transfer.start(payload.items(), payload.sourceLocation(), destination));
            return true;
        }
        List<FileItem> items = new ArrayList<>();
        for (Path file : externalFiles) {
            try {
                items.add(EntryProviders.local().fileItemForPath(file));
            } catch (IOException ex) {
                // A file that vanished since the drag began is not copied.
            }
        }
        if (items.isEmpty()) {
            return false;
        }
        Path folder = items.get(0).path().getParent();
        PanelLocation sourceLocation = folder == null ? null : EntryProviders.local().locationForPath(folder);
        SwingUtilities.invokeLater(() -> copy.start(items, sourceLocation, destination));
        return true;
    }

    /**
     * Copies or moves the sources from their location into the target, with progress, conflict
     * questions and a report.
     */
    public interface Transfer {
        void start(List<FileItem> sources, PanelLocation sourceLocation, PanelLocation target);
    }
}
