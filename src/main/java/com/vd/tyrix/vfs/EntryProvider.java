package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A source of entries that panels can browse: the local disk, an archive, a remote host.
 */
public interface EntryProvider {
    String id();

    List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException;

    List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException;

    /**
     * Null at the provider's root.
     */
    PanelLocation parentOf(PanelLocation location);

    PanelLocation parentOf(EntryRef entry);

    /**
     * The location that opens the entry, or null when the entry is not a folder.
     */
    PanelLocation locationForEntry(EntryRef entry) throws IOException;

    /**
     * The saved form of a location, read back by locationForPersistenceKey.
     */
    String persistenceKey(PanelLocation location);

    /**
     * Null when the key is not this provider's or names nothing that can be opened.
     */
    PanelLocation locationForPersistenceKey(String key);

    String displayEntryPath(EntryRef entry);

    InputStream openInput(EntryRef entry) throws IOException;

    default boolean persistsLocation(PanelLocation location) {
        return true;
    }

    /**
     * False once the handle behind the location is dead, such as a closed connection.
     */
    default boolean canReuseLocationHandle(PanelLocation location) {
        return true;
    }

    /**
     * Drops one panel's hold on the handle or connection behind the location.
     */
    default void releaseLocation(PanelLocation location, String panelId) {
    }

    default boolean sameConnection(PanelLocation left, PanelLocation right) {
        return false;
    }
}
