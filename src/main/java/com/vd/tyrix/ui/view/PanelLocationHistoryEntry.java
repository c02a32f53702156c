/*
 * Wraps one location as a row of the history pick list.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

public record PanelLocationHistoryEntry(PanelLocation location) {
}
