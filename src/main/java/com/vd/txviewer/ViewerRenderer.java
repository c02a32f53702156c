package com.vd.txviewer;

import java.io.IOException;

import javax.swing.JComponent;

/** Swing-only renderer contract for visual viewer content. */
public interface ViewerRenderer {
    String id();

    String displayName();

    /** Higher values win when multiple renderers support the same probe. */
    int priority();

    /**
     * Called on every registered renderer for each selection, before priorities are compared.
     */
    boolean supports(ViewerProbe probe);

    /**
     * Creates the Swing component for one viewer page.
     *
     * @param context renderer creation context
     * @return component displayed inside the viewer window
     * @throws IOException when source content cannot be read or the component cannot be configured
     */
    JComponent createComponent(ViewerContext context) throws IOException;
}
