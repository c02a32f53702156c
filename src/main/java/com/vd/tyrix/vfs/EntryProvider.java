package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;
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

    boolean supports(PanelLocation location, EntryCapability capability);

    /**
     * Throws the provider's own message when the entry cannot be read.
     */
    void validateExport(EntryRef entry) throws IOException;

    /**
     * The child named so in the folder, or null when there is none.
     */
    EntryRef findChild(PanelLocation directory, String name) throws IOException;

    PanelLocation childDirectoryLocation(PanelLocation parent, String name) throws IOException;

    void createDirectory(PanelLocation parent, String name) throws IOException;

    /**
     * Writes the stream as the named file, replacing one that exists; a partial file is removed.
     */
    void writeFile(PanelLocation directory, String name, InputStream input) throws IOException;

    /**
     * Deletes one entry; a folder must be empty unless the provider deletes whole subtrees.
     */
    void delete(EntryRef entry) throws IOException;

    EntryAttributes readAttributes(EntryRef entry) throws IOException;

    void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException;

    default boolean canExport(EntryRef entry) {
        return true;
    }

    default boolean canMoveToTrash(EntryRef entry) {
        return false;
    }

    default boolean canRestoreFromTrash(EntryRef entry) {
        return false;
    }

    default void moveToTrash(EntryRef entry) throws IOException {
        throw new IOException(I18n.tr("error.trash_not_supported"));
    }

    /**
     * Gives the entry a new name in its folder; providers that cannot rename refuse.
     */
    default void rename(EntryRef entry, String newName) throws IOException {
        throw new IOException(I18n.tr("error.rename_not_supported"));
    }

    /**
     * True when delete removes a folder with everything in it, so callers need not walk it.
     */
    default boolean deleteHandlesDescendants(EntryRef entry) {
        return false;
    }

    default EntryMutationTransaction beginMutationTransaction(PanelLocation location) throws IOException {
        return new EntryMutationTransaction() {
            @Override
            public void commit() {
            }

            @Override
            public void close() {
            }
        };
    }

    default EntryTransferTarget openTransferTarget(PanelLocation location) throws IOException {
        return EntryTransferTarget.providerBacked();
    }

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
