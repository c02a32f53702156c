package com.vd.txviewer;

import javax.swing.JComponent;

/**
 * Optional viewer contract for declaring the component that should receive focus.
 */
public interface ViewerFocusTarget {

    /**
     * Returns the preferred input focus target for this viewer.
     *
     * @return preferred focusable component
     */
    JComponent preferredFocusTarget();
}
