package com.vd.tyrix.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a transfer writes. Lookups see the writes made earlier through the same target.
 */
public interface EntryTransferTarget extends AutoCloseable {
    /**
     * The child named so in the folder, or null when there is none.
     */
    EntryRef findChild(PanelLocation directory, String name) throws IOException;

    void createDirectory(PanelLocation parent, String name) throws IOException;

    /**
     * Writes the stream as the named file, replacing one that exists.
     */
    void writeFile(PanelLocation directory, String name, InputStream input) throws IOException;

    EntryAttributes readAttributes(EntryRef entry) throws IOException;

    void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException;

    void commit() throws IOException;

    @Override
    void close() throws IOException;

    /**
     * Writes straight through each location's own provider; commit and close do nothing.
     */
    static EntryTransferTarget providerBacked() {
        return new EntryTransferTarget() {
            @Override
            public EntryRef findChild(PanelLocation directory, String name) throws IOException {
                return directory.provider().findChild(directory, name);
            }

            @Override
            public void createDirectory(PanelLocation parent, String name) throws IOException {
                parent.provider().createDirectory(parent, name);
            }

            @Override
            public void writeFile(PanelLocation directory, String name, InputStream input) throws IOException {
                directory.provider().writeFile(directory, name, input);
            }

            @Override
            public EntryAttributes readAttributes(EntryRef entry) throws IOException {
                return entry.provider().readAttributes(entry);
            }

            @Override
            public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
                entry.provider().applyAttributes(entry, attributes);
            }

            @Override
            public void commit() {
            }

            @Override
            public void close() {
            }
        };
    }
}
