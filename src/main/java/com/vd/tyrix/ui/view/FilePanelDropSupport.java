/*
 * Supplies a file panel's transfer handler with the drag payload, the file paths to drag out and
 * the drop destination, and hands drop execution to the actions object. Items with a real path are
 * dragged as that path; any other item is exported to a temporary managed path. These exports stay
 * in dragExports until dragFinished schedules their delayed release, or shutdown closes them at
 * once. A drop resolves the row under the pointer to a navigation target or directory location,
 * and otherwise uses the current location.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.TemporaryEntryExporter;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.TransferHandler;

final class FilePanelDropSupport {
    /**
     * Exports from a finished drag are released this long after the drag ends, not at once.
     */
    private static final Duration DRAG_EXPORT_CLEANUP_DELAY = Duration.ofMinutes(5);

    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelState state;
    private final Supplier<List<FileItem>> operationTargetItemsSupplier;
    private final BooleanSupplier currentLocationSupportsMutationSupplier;
    private final Consumer<String> statusSink;
    private final TemporaryEntryExporter temporaryEntryExporter = new TemporaryEntryExporter();
    /**
     * Temporary exports of drags that have not ended; this class owns them until dragFinished or
     * shutdown.
     */
    private final List<TemporaryEntryExporter.ExportedPath> dragExports = new ArrayList<>();

    FilePanelDropSupport(Supplier<FilePanelItemView> itemViewSupplier,
                         FilePanelRowLookupSupport rowLookupSupport,
                         FilePanelState state,
                         Supplier<List<FileItem>> operationTargetItemsSupplier,
                         BooleanSupplier currentLocationSupportsMutationSupplier,
                         Consumer<String> statusSink) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.state = state;
        this.operationTargetItemsSupplier = operationTargetItemsSupplier;
        this.currentLocationSupportsMutationSupplier = currentLocationSupportsMutationSupplier;
        this.statusSink = statusSink == null ? message -> { } : statusSink;
    }

    FilePanelTransferHandler createTransferHandler(FilePanelActions actions,
                                                   Runnable activationListener) {
        return new FilePanelTransferHandler(
                this::dragPayload,
                this::dragPaths,
                currentLocationSupportsMutationSupplier,
                this::dropDestination,
                actions::performDrop,
                activationListener,
                this::dragFinished
        );
    }

    /**
     * Returns null, meaning no drag, when there is no current location, no target items, or any
     * item whose provider refuses export. The payload also records whether the source location
     * allows changes.
     */
    private FilePanelTransferHandler.DragPayload dragPayload() {
        PanelLocation sourceLocation = state.currentLocation();
        List<FileItem> items = operationTargetItemsSupplier.get();
        if (sourceLocation == null || items.isEmpty() || !allExportable(items)) {
            return null;
        }
        return new FilePanelTransferHandler.DragPayload(
                sourceLocation,
                items,
                currentLocationSupportsMutationSupplier.getAsBoolean()
        );
    }

    /**
     * Null items, entry-less items and the ".." item are skipped. If any export fails, this call's
     * exports are closed, a status message is shown and an empty list is returned, so a drag never
     * carries part of the selection. Exports kept from earlier calls stay tracked.
     */
    private List<Path> dragPaths() {
        List<FileItem> items = operationTargetItemsSupplier.get();
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        if (!allExportable(items)) {
            return List.of();
        }
        List<Path> paths = new ArrayList<>();
        List<TemporaryEntryExporter.ExportedPath> newExports = new ArrayList<>();
        for (FileItem item : items) {
            if (item == null
                    || item.entry() == null
                    || "..".equals(item.fileName())) {
                continue;
            }
            if (item.path() != null) {
                paths.add(item.path());
                continue;
            }
            try {
                TemporaryEntryExporter.ExportedPath exportedPath = temporaryEntryExporter.exportManaged(item);
                newExports.add(exportedPath);
                paths.add(exportedPath.path());
            } catch (IOException ex) {
                closeExports(newExports);
                statusSink.accept(I18n.tr("status.drag_export_failed"));
                return List.of();
            }
        }
        // New exports are tracked only after every item succeeded, so a failed call leaves nothing
        // behind in dragExports.
        dragExports.addAll(newExports);
        return List.copyOf(paths);
    }

    /**
     * Needs a non-empty list in which every item has an entry its provider can export; one null
     * item blocks the whole drag.
     */
    private static boolean allExportable(List<FileItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (FileItem item : items) {
            if (item == null || item.entry() == null || !item.entry().provider().canExport(item.entry())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A navigation target takes priority over a directory's mapped location; anything else,
     * including a mapping that throws, resolves to the current location.
     */
    private PanelLocation dropDestination(TransferHandler.TransferSupport support) {
        FilePanelItemView itemView = itemView();
        if (itemView == null || support == null) {
            return state.currentLocation();
        }
        int row = itemView.dropViewIndex(support);
        FileItem item = rowLookupSupport.itemAtViewRow(itemView, row);
        if (item != null && item.navigationTarget() != null) {
            return item.navigationTarget();
        }
        if (item != null && item.directory() && item.entry() != null) {
            try {
                PanelLocation location = item.entry().provider().locationForEntry(item.entry());
                if (location != null) {
                    return location;
                }
            } catch (IOException | UnsupportedOperationException ex) {
                // Fall back to the current location when the entry cannot be mapped to a location.
            }
        }
        return state.currentLocation();
    }

    private void dragFinished() {
        if (dragExports.isEmpty()) {
            return;
        }
        // The list is cleared before release is scheduled, so each export is handed to
        // releaseLater once.
        List<TemporaryEntryExporter.ExportedPath> snapshot = List.copyOf(dragExports);
        dragExports.clear();
        for (TemporaryEntryExporter.ExportedPath exportedPath : snapshot) {
            temporaryEntryExporter.releaseLater(exportedPath, DRAG_EXPORT_CLEANUP_DELAY);
        }
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }

    /**
     * Unlike dragFinished, pending exports are closed immediately, and then the exporter itself is
     * closed.
     */
    void shutdown() {
        closeExports(dragExports);
        dragExports.clear();
        temporaryEntryExporter.close();
    }

    private static void closeExports(List<TemporaryEntryExporter.ExportedPath> exports) {
        if (exports == null || exports.isEmpty()) {
            return;
        }
        for (TemporaryEntryExporter.ExportedPath exportedPath : exports) {
            if (exportedPath != null) {
                exportedPath.close();
            }
        }
    }
}
