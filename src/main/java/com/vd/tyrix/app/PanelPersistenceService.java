/*
 * Saves each panel side's tabs into a Java Preferences node as four entries keyed by the side
 * name: newline-joined location keys, newline-joined sort states, newline-joined view-mode names,
 * and the active tab index. The n-th item of each list belongs to the n-th tab. Loading rebuilds
 * those lists against the location list and fills absent or unreadable items with defaults.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProvider;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Saves each side's tabs in the preferences and turns stored keys back into locations.
 */
public final class PanelPersistenceService {
    private final Preferences preferences;

    public PanelPersistenceService() {
        this(Preferences.userRoot().node("com/vd/tyrix/panels"));
    }

    PanelPersistenceService(Preferences preferences) {
        this.preferences = preferences;
    }

    public boolean canPersistLocation(PanelLocation location) {
        return location != null && location.provider().persistsLocation(location);
    }

    /**
     * The first provider that opens the key wins; null when none does.
     */
    public PanelLocation resolveStoredLocation(String storedKey) {
        for (EntryProvider provider : EntryProviders.all()) {
            PanelLocation location = provider.locationForPersistenceKey(storedKey);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public void saveTabs(String side, PanelHost.PersistedTabs tabs) {
        preferences.put(side + ".locations", String.join("\n", tabs.locations()));
        // Each sort state is written as column:ascending, so column 3 descending becomes 3:false,
        // which sortState parses back.
        preferences.put(side + ".sort", String.join("\n", tabs.sortStates().stream()
                .map(state -> state.column() + ":" + state.ascending()).toList()));
        preferences.put(side + ".view", String.join("\n", tabs.viewModes().stream().map(Enum::name).toList()));
        preferences.putInt(side + ".active", tabs.activeTabIndex());
    }

    /**
     * Null when nothing was saved for the side. Sort states and view modes that cannot be read
     * take their defaults.
     */
    public PanelHost.PersistedTabs loadTabs(String side) {
        String locations = preferences.get(side + ".locations", "");
        // Only the locations entry decides whether anything was saved; without it the other
        // entries are ignored.
        if (locations.isBlank()) {
            return null;
        }
        List<String> keys = Arrays.asList(locations.split("\n"));
        // An absent entry splits into one empty string, which the parsers below turn into
        // defaults. Tabs beyond the stored entries also get defaults, and extra stored entries are
        // ignored.
        String[] sorts = preferences.get(side + ".sort", "").split("\n");
        String[] views = preferences.get(side + ".view", "").split("\n");
        List<FileTableSortState> sortStates = new ArrayList<>();
        List<FilePanelViewMode> viewModes = new ArrayList<>();
        for (int index = 0; index < keys.size(); index++) {
            sortStates.add(index < sorts.length ? sortState(sorts[index]) : FileTableSortState.defaults());
            viewModes.add(index < views.length ? viewMode(views[index]) : FilePanelViewMode.DETAILS);
        }
        // The active index is returned as stored, defaulting to 0, and is not checked against the
        // tab count here.
        return new PanelHost.PersistedTabs(keys, sortStates, viewModes, preferences.getInt(side + ".active", 0));
    }

    private static FileTableSortState sortState(String text) {
        // A missing colon makes parts[1] throw and a bad number makes parseInt throw, and both
        // land in the catch. Any second part other than true, ignoring case, reads as false.
        String[] parts = text.split(":");
        try {
            return new FileTableSortState(Integer.parseInt(parts[0]), Boolean.parseBoolean(parts[1]));
        } catch (RuntimeException ex) {
            return FileTableSortState.defaults();
        }
    }

    private static FilePanelViewMode viewMode(String text) {
        try {
            return FilePanelViewMode.valueOf(text);
        } catch (RuntimeException ex) {
            return FilePanelViewMode.DETAILS;
        }
    }
}
