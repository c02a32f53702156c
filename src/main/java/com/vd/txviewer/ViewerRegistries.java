/*
 * Assembles ready-made ViewerRegistry instances from the built-in renderers. Each renderer's list
 * position becomes its registration index, which ViewerRegistry uses only to break ties between
 * equal priorities.
 */
package com.vd.txviewer;

import com.vd.txviewer.audio.AudioViewerRenderer;
import com.vd.txviewer.binary.HexViewerRenderer;
import com.vd.txviewer.directory.DirectoryInfoRenderer;
import com.vd.txviewer.font.FontViewerRenderer;
import com.vd.txviewer.image.ImageViewerRenderer;
import com.vd.txviewer.markdown.MarkdownViewerRenderer;
import com.vd.txviewer.midi.MidiViewerRenderer;
import com.vd.txviewer.pdf.PdfViewerRenderer;
import com.vd.txviewer.sqlite.SqliteViewerRenderer;
import com.vd.txviewer.structure.StructuredDocumentViewerRenderer;
import com.vd.txviewer.table.DelimitedTableViewerRenderer;
import com.vd.txviewer.text.TextViewerRenderer;
import com.vd.txviewer.tracker.TrackerModuleViewerRenderer;

import java.util.List;

/** Factory helpers for common viewer registries. */
public final class ViewerRegistries {
    /**
     * Private, so the class serves only as a holder of static factories.
     */
    private ViewerRegistries() {
    }

    /** Creates the registry with all built-in renderers. */
    public static ViewerRegistry defaults() {
        // Order matters only among renderers with equal priority: the earlier one wins, so the hex
        // renderer, registered last, loses every tie. Each call builds fresh renderer instances.
        return new ViewerRegistry(List.of(
                new DirectoryInfoRenderer(),
                new ImageViewerRenderer(),
                new PdfViewerRenderer(),
                new FontViewerRenderer(),
                new TrackerModuleViewerRenderer(),
                new MidiViewerRenderer(),
                new AudioViewerRenderer(),
                new SqliteViewerRenderer(),
                new StructuredDocumentViewerRenderer(),
                new DelimitedTableViewerRenderer(),
                new MarkdownViewerRenderer(),
                new TextViewerRenderer(),
                new HexViewerRenderer()));
    }

    /** Creates a registry that always selects hex mode. */
    public static ViewerRegistry hexOnly() {
        // Selection still depends on HexViewerRenderer.supports; if it rejects a probe, select
        // throws ViewerException.
        return new ViewerRegistry(List.of(new HexViewerRenderer()));
    }
}
