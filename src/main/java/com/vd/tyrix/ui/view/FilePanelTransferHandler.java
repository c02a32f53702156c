package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags a panel's entries out and takes drops in. Inside the program a drag carries its source
 * location and entries; other programs get a file list, made only when they ask for it. A drop
 * copies, or moves when Shift is held during a drag from a panel whose location can be changed.
 */
final class FilePanelTransferHandler extends TransferHandler {
    /**
     * A flavor for this JVM only, so that the entries are handed over as they are, not serialized.
     */
    static final DataFlavor PAYLOAD_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
            + ";class=" + DragPayload.class.getName(), "Tyrix entries");
    /**
     * Shift can't be told from no key by the drop action, which is MOVE for both, so the drag
     * source's own key state decides. Only one drag runs at a time.
     */
    private static volatile boolean moveKeyDown;
    private static boolean moveKeyTrackerInstalled;
    private static final DragSourceAdapter MOVE_KEY_TRACKER = new DragSourceAdapter() {
        @Override
        public void dragOver(DragSourceDragEvent event) {
            moveKeyDown = (event.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
        }

        @Override
        public void dropActionChanged(DragSourceDragEvent event) {
            dragOver(event);
        }
    };

    private final Supplier<DragPayload> dragPayload;
    private final Supplier<List<Path>> dragPaths;
    private final BooleanSupplier currentLocationSupportsMutation;
    private final Function<TransferSupport, PanelLocation> dropDestination;
    private final DropPerformer dropPerformer;
    private final Runnable activationListener;
    private final Runnable dragFinished;

    FilePanelTransferHandler(Supplier<DragPayload> dragPayload,
                             Supplier<List<Path>> dragPaths,
                             BooleanSupplier currentLocationSupportsMutation,
                             Function<TransferSupport, PanelLocation> dropDestination,
                             DropPerformer dropPerformer,
                             Runnable activationListener,
                             Runnable dragFinished) {
        this.dragPayload = dragPayload;
        this.dragPaths = dragPaths;
        this.currentLocationSupportsMutation = currentLocationSupportsMutation;
        this.dropDestination = dropDestination;
        this.dropPerformer = dropPerformer;
        this.activationListener = activationListener;
        this.dragFinished = dragFinished;
    }

    @Override
    public int getSourceActions(JComponent component) {
        return currentLocationSupportsMutation.getAsBoolean() ? COPY_OR_MOVE : COPY;
    }

    @Override
    public void exportAsDrag(JComponent component, InputEvent event, int action) {
        moveKeyDown = false;
        if (!moveKeyTrackerInstalled) {
            DragSource.getDefaultDragSource().addDragSourceListener(MOVE_KEY_TRACKER);
            moveKeyTrackerInstalled = true;
        }
        super.exportAsDrag(component, event, action);
    }

    /**
     * Null, so that no drag starts, when there is nothing to drag or an entry can't be exported.
     */
    @Override
    protected Transferable createTransferable(JComponent component) {
        DragPayload payload = dragPayload.get();
        return payload == null ? null : new EntryTransferable(payload, dragPaths);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        dragFinished.run();
    }

    /**
     * Takes drops of panel entries or of a file list, except entries dropped back on the folder
     * they came from.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }
        boolean inside = support.isDataFlavorSupported(PAYLOAD_FLAVOR);
        if (!inside && !support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        PanelLocation destination = dropDestination.apply(support);
        DragPayload payload = inside ? payload(support.getTransferable()) : null;
        if (destination == null || inside && (payload == null || sameLocation(payload.sourceLocation(), destination))) {
            return false;
        }
        int action = payload != null && payload.sourceSupportsMutation() && moveKeyDown ? MOVE : COPY;
        if ((support.getSourceDropActions() & action) == 0) {
            return false;
        }
        support.setDropAction(action);
        return true;
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        activationListener.run();
        return importTransferable(support.getTransferable(), dropDestination.apply(support),
                support.getDropAction() == MOVE);
    }

    /**
     * Hands the dropped entries, or else the dropped file list, to the drop performer.
     */
    boolean importTransferable(Transferable transferable, PanelLocation destination, boolean move) {
        DragPayload payload = payload(transferable);
        if (payload != null) {
            return dropPerformer.performDrop(destination, payload, List.of(), move);
        }
        try {
            List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            return dropPerformer.performDrop(destination, null,
                    files.stream().map(file -> ((File) file).toPath()).toList(), false);
        } catch (UnsupportedFlavorException | IOException | ClassCastException ex) {
            return false;
        }
    }

    private static DragPayload payload(Transferable transferable) {
        try {
            return transferable.isDataFlavorSupported(PAYLOAD_FLAVOR)
                    ? (DragPayload) transferable.getTransferData(PAYLOAD_FLAVOR) : null;
        } catch (UnsupportedFlavorException | IOException | ClassCastException ex) {
            return null;
        }
    }

    private static boolean sameLocation(PanelLocation left, PanelLocation right) {
        return left != null && Objects.equals(left.providerId(), right.providerId())
                && Objects.equals(left.displayPath(), right.displayPath());
    }

    /**
     * What a drag from a panel carries inside the program.
     */
    record DragPayload(PanelLocation sourceLocation, List<FileItem> items, boolean sourceSupportsMutation) {
    }

    interface DropPerformer {
        boolean performDrop(PanelLocation destination, DragPayload payload, List<Path> externalFiles, boolean move);
    }

    private static final class EntryTransferable implements Transferable {
        private final DragPayload payload;
        private final Supplier<List<Path>> paths;
        private List<File> files;

        private EntryTransferable(DragPayload payload, Supplier<List<Path>> paths) {
            this.payload = payload;
            this.paths = paths;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {PAYLOAD_FLAVOR, DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return PAYLOAD_FLAVOR.equals(flavor) || DataFlavor.javaFileListFlavor.equals(flavor);
        }

        /**
         * The file list is made on the first request, since entries that are not on the local
         * disk are exported to temporary files for it.
         */
        @Override
        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (PAYLOAD_FLAVOR.equals(flavor)) {
                return payload;
            }
            if (!DataFlavor.javaFileListFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            if (files == null) {
                files = paths.get().stream().map(Path::toFile).toList();
            }
            return files;
        }
    }
}
