/*
 * One host's detached tab sessions and active index, exchanged during a swap.
 */
package com.vd.tyrix.ui.view;

import java.util.List;

record HostSnapshot(List<PanelTabSession> sessions, int activeTabIndex) {
}
