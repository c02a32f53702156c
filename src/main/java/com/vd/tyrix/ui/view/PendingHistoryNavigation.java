/*
 * Holds a history move's mode, target and the location left.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

record PendingHistoryNavigation(HistoryNavigationMode mode, PanelLocation targetLocation, PanelLocation previousLocation) {
}
