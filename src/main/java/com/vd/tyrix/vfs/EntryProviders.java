package com.vd.tyrix.vfs;

import java.util.List;

/**
 * The providers the program knows, the local disk first.
 */
public final class EntryProviders {
    private static final LocalEntryProvider LOCAL = new LocalEntryProvider();
    private static final ZipEntryProvider ZIP = new ZipEntryProvider();

    private EntryProviders() {
    }

    public static LocalEntryProvider local() {
        return LOCAL;
    }

    static ZipEntryProvider zip() {
        return ZIP;
    }

    public static List<EntryProvider> all() {
        return List.of(LOCAL, ZIP);
    }
}
