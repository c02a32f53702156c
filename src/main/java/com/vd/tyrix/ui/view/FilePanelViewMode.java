/*
 * The two view modes; saved tabs default to DETAILS.
 */
package com.vd.tyrix.ui.view;

public enum FilePanelViewMode {
    DETAILS,
    ICONS
}
