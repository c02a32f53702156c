/*
 * Holds the host's ordered tab sessions and the active tab index, where -1 means no active tab.
 * activeSession returns null for any out-of-range index. detach hands out a snapshot and empties
 * the state. attach replaces all sessions and clamps the preferred index into range.
 */
package com.vd.tyrix.ui.view;

import java.util.ArrayList;
import java.util.List;

final class PanelHostState {
    private final List<PanelTabSession> sessions = new ArrayList<>();

    private int activeTabIndex = -1;

    /**
     * Returns the live list, so callers that add or remove sessions change this state directly
     * without adjusting the active index.
     */
    List<PanelTabSession> sessions() {
        return sessions;
    }

    int activeTabIndex() {
        return activeTabIndex;
    }

    /**
     * No range check here; activeSession treats any out-of-range value as no active tab.
     */
    void activeTabIndex(int activeTabIndex) {
        this.activeTabIndex = activeTabIndex;
    }

    PanelTabSession activeSession() {
        return activeTabIndex >= 0 && activeTabIndex < sessions.size()
                ? sessions.get(activeTabIndex)
                : null;
    }

    int indexOfSession(PanelTabSession session) {
        return sessions.indexOf(session);
    }

    /**
     * With three sessions, 7 gives 2 and -5 gives 0; with none, -1.
     */
    int clampTabIndex(int index) {
        if (sessions.isEmpty()) {
            return -1;
        }
        if (index < 0) {
            return 0;
        }
        return Math.min(index, sessions.size() - 1);
    }

    /**
     * The snapshot's index is clamped to 0..size-1, and is 0 for an empty list, so a detached -1
     * comes back as 0.
     */
    HostSnapshot detach() {
        List<PanelTabSession> snapshot = new ArrayList<>(sessions);
        int previousActiveTabIndex = activeTabIndex;
        clear();
        return new HostSnapshot(
                snapshot,
                snapshot.isEmpty() ? 0 : Math.max(0, Math.min(snapshot.size() - 1, previousActiveTabIndex))
        );
    }

    void attach(List<PanelTabSession> incomingSessions, int preferredActiveTabIndex) {
        clear();
        sessions.addAll(incomingSessions);
        activeTabIndex = sessions.isEmpty() ? -1 : clampTabIndex(preferredActiveTabIndex);
    }

    void clear() {
        sessions.clear();
        activeTabIndex = -1;
    }
}
