/*
 * Keeps per-tab location history for a panel host in step with what each panel actually shows.
 * Back, forward and history-pick requests only store a pending navigation on the active session
 * and ask the panel to go there. The history step is committed later, when the panel reports the
 * shown location through handleDisplayedLocation. Most queries first prune history entries whose
 * provider no longer accepts reuse of the location handle. Every change to history or current
 * location snapshots the referenced locations beforehand, and each dropped location not still
 * referenced is released once with its provider under the panel's id.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

final class PanelHostSessionController {
    /**
     * Title used by titleFor when the location, or its display path, is null or blank.
     */
    private static final String DEFAULT_TAB_TITLE = "...";

    private final PanelHostState state;
    /**
     * Replaced by a no-op when null, so every path can run it without a check.
     */
    private final Runnable tabStripRefreshAction;

    PanelHostSessionController(PanelHostState state, Runnable tabStripRefreshAction) {
        this.state = Objects.requireNonNull(state, "state");
        this.tabStripRefreshAction = tabStripRefreshAction == null ? () -> { } : tabStripRefreshAction;
    }

    /**
     * Pruning first means a back step is only offered if a reusable entry remains in that
     * direction.
     */
    boolean canNavigateBack() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        return session != null && session.history().canNavigateBack();
    }

    boolean canNavigateForward() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        return session != null && session.history().canNavigateForward();
    }

    /**
     * True when the history holds any entries after pruning, which gates the history picker.
     */
    boolean canShowLocationHistory() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        return session != null && session.history().hasEntries();
    }

    /**
     * History is not moved here: the pending navigation stores the mode, the target and the
     * location being left. The step is completed only once handleDisplayedLocation sees the target
     * displayed.
     */
    void navigateBack() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        if (session == null || !session.history().canNavigateBack()) {
            return;
        }
        var target = session.history().peekBackLocation();
        if (target == null) {
            return;
        }
        session.pendingNavigation(new PendingHistoryNavigation(
                HistoryNavigationMode.BACK,
                target,
                session.currentLocation()
        ));
        // A refused navigation clears the pending record, so a later displayed location is treated
        // as ordinary navigation rather than as this back step.
        if (!session.panel().navigateToLocation(target)) {
            session.pendingNavigation(null);
        }
    }

    void navigateForward() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        if (session == null || !session.history().canNavigateForward()) {
            return;
        }
        var target = session.history().peekForwardLocation();
        if (target == null) {
            return;
        }
        session.pendingNavigation(new PendingHistoryNavigation(
                HistoryNavigationMode.FORWARD,
                target,
                session.currentLocation()
        ));
        if (!session.panel().navigateToLocation(target)) {
            session.pendingNavigation(null);
        }
    }

    /**
     * Chooses how the newly shown location affects history. For example, current /a with a pending
     * BACK to /b: if /b is shown, the back step completes with /a as the location left; if /c is
     * shown instead, /a is recorded as a new entry; if /a is shown again, nothing is recorded.
     */
    void handleDisplayedLocation(PanelTabSession session, PanelLocation location) {
        if (session == null || location == null) {
            return;
        }
        // Pruning releases its own entries first. The snapshot is taken before history changes
        // further, so handles the update drops can be compared with what is still referenced and
        // released at the end.
        pruneInvalidHistory(session);
        final var locationsBeforeNavigation = referencedLocations(session);
        PanelLocation previousLocation = session.currentLocation();
        PendingHistoryNavigation pendingNavigation = session.pendingNavigation();
        if (pendingNavigation != null) {
            // Cleared before any branch runs, so a pending record is consumed at most once even
            // when the displayed location does not match it.
            session.pendingNavigation(null);
            if (sameLocation(location, pendingNavigation.targetLocation())) {
                completePendingNavigation(session, pendingNavigation);
            } else if (previousLocation != null && !sameLocation(previousLocation, location)) {
                recordNewHistoryLocation(session, previousLocation);
            }
        } else if (previousLocation != null && !sameLocation(previousLocation, location)) {
            recordNewHistoryLocation(session, previousLocation);
        }
        // Current location and title are set only after history is updated, because the branches
        // above read the previous current location.
        session.currentLocation(location);
        session.title(titleFor(location));
        session.panel().refreshPathActionState();
        tabStripRefreshAction.run();
        releaseUnreferencedLocations(locationsBeforeNavigation, referencedLocations(session), session.panel().panelId());
    }

    /**
     * The location being left is passed as null when its provider no longer accepts reuse, so
     * history never gains an unusable handle on completion.
     */
    private void completePendingNavigation(PanelTabSession session, PendingHistoryNavigation pendingNavigation) {
        if (session == null || pendingNavigation == null || pendingNavigation.mode() == null) {
            return;
        }
        PanelLocation previousLocation = reusableHistoryLocationOrNull(pendingNavigation.previousLocation());
        switch (pendingNavigation.mode()) {
            case BACK -> session.history().completeBackNavigation(
                    pendingNavigation.targetLocation(),
                    previousLocation
            );
            case FORWARD -> session.history().completeForwardNavigation(
                    pendingNavigation.targetLocation(),
                    previousLocation
            );
            case LOCATION_PICK -> session.history().completeLocationPickNavigation(
                    pendingNavigation.targetLocation(),
                    previousLocation
            );
        }
    }

    /**
     * An empty list is returned when no tab is active; otherwise the list holds the history's
     * selectable entries after pruning.
     */
    List<PanelLocationHistoryEntry> locationHistoryEntries() {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        if (session == null) {
            return List.of();
        }
        return session.history().selectableLocationEntries();
    }

    /**
     * Entries without a location are dropped, so the result is the same as the entries list minus
     * nulls.
     */
    List<PanelLocation> locationHistoryLocations() {
        return locationHistoryEntries().stream()
                .map(PanelLocationHistoryEntry::location)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A pick whose location can no longer be reused prunes again and navigates nowhere. Picking
     * the location already shown is a no-op, so no pending record is left behind.
     */
    void navigateToHistoryEntry(PanelLocationHistoryEntry entry) {
        PanelTabSession session = state.activeSession();
        pruneInvalidHistory(session);
        if (session == null || entry == null || entry.location() == null) {
            return;
        }
        if (!isReusableHistoryLocation(entry.location())) {
            pruneInvalidHistory(session);
            return;
        }
        if (sameLocation(session.currentLocation(), entry.location())) {
            return;
        }
        session.pendingNavigation(new PendingHistoryNavigation(
                HistoryNavigationMode.LOCATION_PICK,
                entry.location(),
                session.currentLocation()
        ));
        if (!session.panel().navigateToLocation(entry.location())) {
            session.pendingNavigation(null);
        }
    }

    /**
     * Only reusable locations ever enter history; a non-reusable previous location is silently
     * skipped.
     */
    private void recordNewHistoryLocation(PanelTabSession session, PanelLocation location) {
        if (session == null || !isReusableHistoryLocation(location)) {
            return;
        }
        session.history().recordNewLocation(location);
    }

    /**
     * Turns a non-reusable location into null, the form the completion calls accept for the
     * location being left.
     */
    private PanelLocation reusableHistoryLocationOrNull(PanelLocation location) {
        return isReusableHistoryLocation(location) ? location : null;
    }

    private void pruneInvalidHistory(PanelTabSession session) {
        if (session == null) {
            return;
        }
        // removeIf reports whether anything was removed; handles it dropped are released and path
        // actions are refreshed only then.
        final var locationsBeforePrune = referencedLocations(session);
        boolean changed = session.history().removeIf(location -> !isReusableHistoryLocation(location));
        if (changed) {
            releaseUnreferencedLocations(locationsBeforePrune, referencedLocations(session), session.panel().panelId());
            session.panel().refreshPathActionState();
        }
    }

    /**
     * A null location, or any runtime exception from the provider, counts as not reusable. Entries
     * from a failing provider are then pruned instead of the exception escaping.
     */
    private static boolean isReusableHistoryLocation(PanelLocation location) {
        if (location == null) {
            return false;
        }
        try {
            return location.provider().canReuseLocationHandle(location);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Releases every location the session references, passing an empty retained list, before
     * clearing history. The order matters: referencedLocations reads the history. The current
     * location is released but left set on the session.
     */
    void releaseLocationReferences(PanelTabSession session) {
        if (session == null) {
            return;
        }
        releaseUnreferencedLocations(referencedLocations(session), List.of(), session.panel().panelId());
        session.history().clear();
        session.pendingNavigation(null);
    }

    /**
     * The current location comes first, then whatever the history reports as referenced. The
     * immutable copy keeps a snapshot fixed while history is changed afterwards.
     */
    private List<PanelLocation> referencedLocations(PanelTabSession session) {
        if (session == null) {
            return List.of();
        }
        final var locations = new ArrayList<PanelLocation>();
        if (session.currentLocation() != null) {
            locations.add(session.currentLocation());
        }
        locations.addAll(session.history().referencedLocations());
        return List.copyOf(locations);
    }

    /**
     * Each candidate is released at most once per call. A candidate is skipped when it matches a
     * retained location or one already released in this loop. For example, two dropped entries on
     * the same connection, neither retained: the first is released and the second is skipped
     * because it shares that connection.
     */
    private static void releaseUnreferencedLocations(
            List<PanelLocation> candidates,
            List<PanelLocation> retainedLocations,
            String panelId
    ) {
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        final var releasedLocations = new ArrayList<PanelLocation>();
        for (PanelLocation candidate : candidates) {
            if (candidate == null
                    || isLocationReferenced(candidate, retainedLocations)
                    || isLocationReferenced(candidate, releasedLocations)) {
                continue;
            }
            candidate.provider().releaseLocation(candidate, panelId);
            releasedLocations.add(candidate);
        }
    }

    private static boolean isLocationReferenced(PanelLocation candidate, List<PanelLocation> retainedLocations) {
        if (candidate == null || retainedLocations == null) {
            return false;
        }
        for (PanelLocation retained : retainedLocations) {
            // Matching is by identity or shared provider connection, not by sameLocation. A
            // different path on a still-used connection therefore keeps that connection alive.
            if (candidate == retained || isSameRetainedConnection(candidate, retained)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Providers are compared by identity. A runtime exception from sameConnection means "not
     * shared", so the candidate goes on to be released.
     */
    private static boolean isSameRetainedConnection(PanelLocation candidate, PanelLocation retained) {
        if (candidate == null || retained == null || candidate.provider() != retained.provider()) {
            return false;
        }
        try {
            return candidate.provider().sameConnection(candidate, retained);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Moves every tab whose local location lies under rootPath, after resolving links, to the home
     * directory. Its history and pending navigation are discarded. The tab strip is refreshed once
     * at the end, and the result tells whether any tab moved.
     */
    boolean fallbackTabsOnLocalRoot(Path rootPath) {
        Path normalizedRoot = normalizePath(rootPath);
        if (normalizedRoot == null) {
            return false;
        }
        boolean changed = false;
        for (PanelTabSession session : state.sessions()) {
            PanelLocation location = session.currentLocation();
            if (!isLocalLocationInsideRoot(location, normalizedRoot)) {
                continue;
            }
            final var locationsBeforeFallback = referencedLocations(session);
            PanelLocation fallbackLocation = defaultLocation();
            session.history().clear();
            session.pendingNavigation(null);
            // State is set before the panel navigates. If the panel reports the location back at
            // once, handleDisplayedLocation sees the same location and records no history.
            session.currentLocation(fallbackLocation);
            session.title(titleFor(fallbackLocation));

            session.panel().refreshPathActionState();
            session.panel().navigateToLocation(fallbackLocation);
            // Released only after the new location is in place, so anything it shares with the old
            // handles stays referenced.
            releaseUnreferencedLocations(locationsBeforeFallback, referencedLocations(session), session.panel().panelId());
            changed = true;
        }
        if (changed) {
            tabStripRefreshAction.run();
        }
        return changed;
    }

    /**
     * General form of the local-root fallback: the matcher selects tabs and the factory supplies
     * the replacement. A null replacement, or one equal to the current location, leaves the tab
     * untouched.
     */
    boolean fallbackTabs(
            Predicate<PanelLocation> locationMatcher,
            Function<PanelLocation, PanelLocation> fallbackFactory
    ) {
        if (locationMatcher == null || fallbackFactory == null) {
            return false;
        }
        boolean changed = false;
        for (PanelTabSession session : state.sessions()) {
            PanelLocation location = session.currentLocation();
            if (location == null || !locationMatcher.test(location)) {
                continue;
            }
            PanelLocation fallbackLocation = fallbackFactory.apply(location);
            if (fallbackLocation == null || sameLocation(location, fallbackLocation)) {
                continue;
            }
            final var locationsBeforeFallback = referencedLocations(session);
            session.history().clear();
            session.pendingNavigation(null);
            session.currentLocation(fallbackLocation);
            session.title(titleFor(fallbackLocation));
            session.panel().refreshPathActionState();
            session.panel().navigateToLocation(fallbackLocation);
            releaseUnreferencedLocations(locationsBeforeFallback, referencedLocations(session), session.panel().panelId());
            changed = true;
        }
        if (changed) {
            tabStripRefreshAction.run();
        }
        return changed;
    }

    /**
     * Tabs whose provider does not persist their location are left out, and the active index is
     * remapped into the kept list. It uses the active tab itself, else the nearest kept tab before
     * it, else the first kept tab after it, else 0. For example, tabs [A kept, B dropped and
     * active, C kept] give [A, C] with active index 0.
     */
    PanelHost.PersistedTabs persistedTabs() {
        List<PanelTabSession> sessions = state.sessions();
        if (sessions.isEmpty()) {
            return new PanelHost.PersistedTabs(List.of(defaultLocation().displayPath()), 0);
        }
        final var persistedLocations = new ArrayList<String>();
        final var persistedSortStates = new ArrayList<FileTableSortState>();
        final var persistedViewModes = new ArrayList<FilePanelViewMode>();
        int persistedActiveTabIndex = -1;
        int lastPersistentBeforeActive = -1;
        int firstPersistentAfterActive = -1;
        for (int index = 0; index < sessions.size(); index++) {
            PanelTabSession session = sessions.get(index);
            PanelLocation currentLocation = session.currentLocation();
            // A tab without a current location counts as persistent; its key then comes from the
            // session's persisted location.
            boolean persistent = currentLocation == null || currentLocation.provider().persistsLocation(currentLocation);
            if (!persistent) {
                continue;
            }
            int persistedIndex = persistedLocations.size();
            persistedLocations.add(persistenceKey(session));
            persistedSortStates.add(session.panel().sortState());
            persistedViewModes.add(session.panel().viewMode());
            // With no active tab (index -1), every kept tab falls to the later branches, so the
            // first kept tab becomes the active one.
            if (index < state.activeTabIndex()) {
                lastPersistentBeforeActive = persistedIndex;
            } else if (index == state.activeTabIndex()) {
                persistedActiveTabIndex = persistedIndex;
            } else if (firstPersistentAfterActive < 0) {
                firstPersistentAfterActive = persistedIndex;
            }
        }
        // Nothing persistable, so a single home-directory tab is saved in place of an empty list.
        if (persistedLocations.isEmpty()) {
            return new PanelHost.PersistedTabs(List.of(defaultLocation().displayPath()), 0);
        }
        if (persistedActiveTabIndex < 0) {
            persistedActiveTabIndex = lastPersistentBeforeActive >= 0
                    ? lastPersistentBeforeActive
                    : (firstPersistentAfterActive >= 0 ? firstPersistentAfterActive : 0);
        }
        return new PanelHost.PersistedTabs(
                List.copyOf(persistedLocations),
                List.copyOf(persistedSortStates),
                List.copyOf(persistedViewModes),
                persistedActiveTabIndex
        );
    }

    void initializeSession(PanelTabSession session) {
        if (session != null) {
            session.title(titleFor(session.currentLocation()));
        }
    }

    /**
     * Home directory from the user.home system property, resolved through the local provider.
     */
    static PanelLocation defaultLocation() {
        return EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home")));
    }

    /**
     * Equality by provider id and display path. History decisions use this, while releasing uses
     * identity or shared connection.
     */
    private static boolean sameLocation(PanelLocation left, PanelLocation right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return Objects.equals(left.providerId(), right.providerId())
                && Objects.equals(left.displayPath(), right.displayPath());
    }

    /**
     * Only local-provider locations with a local path can match. Path.startsWith compares whole
     * name elements, so /data/ab is not inside /data/a.
     */
    private static boolean isLocalLocationInsideRoot(PanelLocation location, Path normalizedRoot) {
        if (location == null || normalizedRoot == null) {
            return false;
        }
        if (!EntryProviders.local().id().equals(location.providerId()) || location.localPath() == null) {
            return false;
        }
        Path normalizedLocation = normalizePath(location.localPath());
        return normalizedLocation != null && normalizedLocation.startsWith(normalizedRoot);
    }

    /**
     * Returns null on any exception, which callers treat as "no match".
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            Path absolutePath = path.toAbsolutePath().normalize();
            // Resolve links on the nearest existing ancestor and re-append the missing tail.
            Path existingAncestor = absolutePath;
            while (existingAncestor != null && !Files.exists(existingAncestor)) {
                existingAncestor = existingAncestor.getParent();
            }
            if (existingAncestor == null) {
                return absolutePath;
            }
            // Example: /link/new/file where /link resolves to /real and new does not exist. The
            // ancestor found is /link, which resolves to /real, and new/file is appended to give
            // /real/new/file.
            Path resolvedAncestor = existingAncestor.toRealPath();
            if (existingAncestor.equals(absolutePath)) {
                return resolvedAncestor;
            }
            return resolvedAncestor.resolve(existingAncestor.relativize(absolutePath)).normalize();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses the provider's key when it is non-blank. A runtime exception from the provider is
     * ignored, and the session's own persisted location string is used instead.
     */
    private static String persistenceKey(PanelTabSession session) {
        PanelLocation currentLocation = session == null ? null : session.currentLocation();
        if (currentLocation != null) {
            try {
                String key = currentLocation.provider().persistenceKey(currentLocation);
                if (key != null && !key.isBlank()) {
                    return key;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return session == null ? defaultLocation().displayPath() : session.persistedLocation();
    }

    /**
     * Returns the last path segment for either separator, after trimming one trailing slash. For
     * example, "/home/user/docs/" gives "docs". For "/", the leaf is empty, so the whole "/" is
     * returned.
     */
    private static String titleFor(PanelLocation location) {
        if (location == null || location.displayPath() == null || location.displayPath().isBlank()) {
            return DEFAULT_TAB_TITLE;
        }
        String displayPath = location.displayPath();
        String normalized = displayPath.endsWith("/") && displayPath.length() > 1
                ? displayPath.substring(0, displayPath.length() - 1)
                : displayPath;
        int slashIndex = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        String leaf = slashIndex >= 0 ? normalized.substring(slashIndex + 1) : normalized;
        return leaf == null || leaf.isBlank() ? normalized : leaf;
    }
}
