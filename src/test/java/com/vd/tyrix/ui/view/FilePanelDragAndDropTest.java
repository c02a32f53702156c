/*
 * Drives FilePanelTransferHandler directly instead of through a drag gesture: createTransferable
 * on the source panel's focus component, then importTransferable on the target with a drop
 * location and a move flag. Every panel shares one FilePanelActions whose copy and move callbacks
 * record a line in transfers and then run VirtualFileOperations on the real files. The tests
 * therefore check both which action the handler picked and what ended up on disk. The empty
 * invokeAndWait before the checks waits for tasks already queued on the Swing event thread.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePanelDragAndDropTest {
    @TempDir
    Path root;

    /**
     * One line per callback in the form "<kind> <first source name> from <from> to <to>", compared
     * in order by the first test.
     */
    private final List<String> transfers = new ArrayList<>();
    /**
     * The progress callback ignores every update; the bandwidth limiter is built with its
     * no-argument constructor.
     */
    private final VirtualFileOperations operations = new VirtualFileOperations(progress -> { }, new TransferBandwidthLimiter());
    /**
     * The copy and move callbacks differ only in the kind string handed to transfer.
     */
    private final FilePanelActions actions = new FilePanelActions(
            (sources, from, to) -> transfer("copy", sources, from, to),
            (sources, from, to) -> transfer("move", sources, from, to));
    private Path right;

    @BeforeEach
    void setUp() throws IOException {
        right = Files.createDirectory(root.resolve("right"));
    }

    @Test
    void entriesDraggedToTheOtherPanelAreCopiedOrMovedLikeF5AndF6() throws Exception {
        Path left = Files.createDirectory(root.resolve("left"));
        Files.writeString(left.resolve("a.txt"), "alpha");
        Files.writeString(left.resolve("b.txt"), "beta");
        FilePanel source = panel(EntryProviders.local().locationForPath(left));
        FilePanel target = panel(EntryProviders.local().locationForPath(right));
        // Row 0 is the ".." parent row, so view row 1 selects a.txt, the first file by name, and
        // row 2 further down selects b.txt.
        source.cursorController().applySelectionAtViewRow(1, false, false);

        Transferable dragged = handler(source).createTransferable(source.focusComponent());
        // Importing back into the panel the drag came from, with a null location, returns false
        // and records no transfer; transfers ends up with only the two lines checked below.
        assertFalse(handler(source).importTransferable(dragged, null, false));
        // The third argument false leads to the copy callback, and true in the next import leads
        // to move, matching "copy a.txt" and "move b.txt" in the recorded list.
        assertTrue(handler(target).importTransferable(dragged, target.getCurrentLocation(), false));
        source.cursorController().applySelectionAtViewRow(2, false, false);
        dragged = handler(source).createTransferable(source.focusComponent());
        assertTrue(handler(target).importTransferable(dragged, target.getCurrentLocation(), true));

        // Runs an empty task on the event thread and waits, so anything queued there before it has
        // finished when the assertions run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("copy a.txt from " + left + " to " + right, "move b.txt from " + left + " to " + right), transfers);
        assertEquals("alpha", Files.readString(left.resolve("a.txt")));
        assertEquals("alpha", Files.readString(right.resolve("a.txt")));
        assertFalse(Files.exists(left.resolve("b.txt")));
        assertEquals("beta", Files.readString(right.resolve("b.txt")));
    }

    @Test
    void zipEntriesGoOutAsTemporaryFilesAndAFileListDroppedInIsCopied() throws Exception {
        Path zip = root.resolve("arch.zip");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("inner.txt"));
            output.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        // The zip file's navigationTarget opens the archive as a folder, in which row 1 then
        // selects inner.txt.
        FilePanel source = panel(EntryProviders.local().fileItemForPath(zip).navigationTarget());
        FilePanel target = panel(EntryProviders.local().locationForPath(right));
        source.cursorController().applySelectionAtViewRow(1, false, false);

        // Dragging an entry out of an archive yields a Java file list whose first File holds the
        // entry's bytes written to a temporary file.
        List<?> files = (List<?>) handler(source).createTransferable(source.focusComponent())
                .getTransferData(DataFlavor.javaFileListFlavor);
        Path exported = ((File) files.get(0)).toPath();
        assertEquals("zipped", Files.readString(exported));
        // The exported copy lies outside the test's temporary root, so it is not written next to
        // the archive.
        assertFalse(exported.startsWith(root));

        // A transferable from another program offers only a file list; importing it with move
        // false copies the file into the right panel's folder.
        assertTrue(handler(target).importTransferable(fileList(exported), target.getCurrentLocation(), false));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("zipped", Files.readString(right.resolve("inner.txt")));
        // Shutting the source panel down deletes the temporary file it exported.
        source.shutdown();
        assertFalse(Files.exists(exported));
    }

    private FilePanel panel(PanelLocation location) {
        // Panels allow every location and discard status messages; the shared actions route every
        // drop through transfer.
        FilePanel panel = new FilePanel(PanelLocationAccessPolicy.ALLOW_ALL, message -> { });
        panel.setActions(actions);
        // navigateToLocation returns false when the listing fails; asserting it keeps the row
        // numbers used by the tests meaningful.
        assertTrue(panel.navigateToLocation(location));
        return panel;
    }

    private static FilePanelTransferHandler handler(FilePanel panel) {
        // The handler of the focus component is cast to FilePanelTransferHandler to reach
        // createTransferable and importTransferable.
        return (FilePanelTransferHandler) panel.focusComponent().getTransferHandler();
    }

    /**
     * What another program's drag offers: only a file list.
     */
    private static Transferable fileList(Path file) {
        // Returns a new one-element list for whatever flavor is asked; the only flavor offered and
        // accepted is javaFileListFlavor.
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return List.of(file.toFile());
            }
        };
    }

    /**
     * Runs the operations that FileOperationController runs for F5 and F6, without its dialogs.
     */
    private void transfer(String kind, List<FileItem> sources, PanelLocation from, PanelLocation to) {
        // Only the first source's name is logged, which suffices because each drag in these tests
        // carries one entry.
        transfers.add(kind + " " + sources.get(0).name() + " from " + from.displayPath() + " to " + to.displayPath());
        try {
            if ("move".equals(kind)) {
                operations.move(sources, to, null);
            } else {
                operations.copy(sources, to, null);
            }
        } catch (IOException ex) {
            // The IOException is rethrown as IllegalStateException with the original as its cause.
            throw new IllegalStateException(ex);
        }
    }
}
