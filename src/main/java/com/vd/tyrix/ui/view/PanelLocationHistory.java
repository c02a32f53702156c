/*
 * Keeps the visited locations of one tab so a panel can step back, step forward or pick from a
 * list. peekBackLocation and peekForwardLocation show the next target. The complete methods take
 * that target and the location being left, drop the target from the stacks and file the old
 * location on the opposite stack, or on back for a pick. recordNewLocation handles a fresh visit
 * by pushing the old place and emptying forward.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * One tab's back and forward stacks; the most recent location is on top of each.
 */
final class PanelLocationHistory {
    /**
     * Both stacks push and peek at the head, so the head is always the most recent entry and peek
     * returns null when a stack is empty.
     */
    private final Deque<PanelLocation> back = new ArrayDeque<>();
    private final Deque<PanelLocation> forward = new ArrayDeque<>();

    boolean canNavigateBack() {
        return !back.isEmpty();
    }

    boolean canNavigateForward() {
        return !forward.isEmpty();
    }

    boolean hasEntries() {
        return canNavigateBack() || canNavigateForward();
    }

    PanelLocation peekBackLocation() {
        return back.peek();
    }

    PanelLocation peekForwardLocation() {
        return forward.peek();
    }

    /**
     * Deque.remove drops only the first entry equal to the target, so an older duplicate further
     * down stays. A null previous is skipped, as on a tab that had no location yet.
     */
    void completeBackNavigation(PanelLocation target, PanelLocation previous) {
        back.remove(target);
        if (previous != null) {
            forward.push(previous);
        }
    }

    void completeForwardNavigation(PanelLocation target, PanelLocation previous) {
        forward.remove(target);
        if (previous != null) {
            back.push(previous);
        }
    }

    /**
     * A picked location leaves the stacks and the one left behind goes on the back stack.
     */
    void completeLocationPickNavigation(PanelLocation target, PanelLocation previous) {
        // The picked entry may sit on either stack, so both stacks are searched for it.
        back.remove(target);
        forward.remove(target);
        if (previous != null) {
            back.push(previous);
        }
    }

    /**
     * ArrayDeque rejects null, so previous must not be null here, unlike in the complete methods.
     */
    void recordNewLocation(PanelLocation previous) {
        back.push(previous);
        forward.clear();
    }

    boolean removeIf(Predicate<PanelLocation> filter) {
        // Kept in a variable so forward.removeIf below always runs; joining both calls with a
        // short-circuit or could skip the second stack.
        boolean removedBack = back.removeIf(filter);
        return forward.removeIf(filter) || removedBack;
    }

    void clear() {
        back.clear();
        forward.clear();
    }

    /**
     * The result is a fresh list of back then forward entries, so changing it leaves the stacks
     * untouched.
     */
    Collection<PanelLocation> referencedLocations() {
        List<PanelLocation> locations = new ArrayList<>(back);
        locations.addAll(forward);
        return locations;
    }

    /**
     * Forward entries from the farthest, then back entries from the nearest; a path shown twice is
     * listed once.
     */
    List<PanelLocationHistoryEntry> selectableLocationEntries() {
        // Forward's head is the nearest entry, so reversing puts the farthest first. For example,
        // forward D (top), E and back B (top), A give the order E, D, B, A.
        List<PanelLocation> ordered = new ArrayList<>(forward);
        java.util.Collections.reverse(ordered);
        ordered.addAll(back);
        List<PanelLocationHistoryEntry> entries = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (PanelLocation location : ordered) {
            // Provider id and path are joined with a newline, so the same path text under two
            // providers stays two entries.
            String key = location.providerId() + "\n" + location.displayPath();
            if (!seen.contains(key)) {
                seen.add(key);
                entries.add(new PanelLocationHistoryEntry(location));
            }
        }
        return entries;
    }
}
