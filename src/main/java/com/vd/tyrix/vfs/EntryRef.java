package com.vd.tyrix.vfs;

import java.nio.file.Path;

/**
 * Names one entry of a provider. path is the provider's own path text; localPath is set only for
 * entries on the local disk.
 */
public record EntryRef(EntryProvider provider, String path, Path localPath) {
    public String providerId() {
        return provider.id();
    }

    /**
     * Unique across providers, for example "local:/home/u/a.txt".
     */
    public String stableKey() {
        return provider.id() + ":" + path;
    }
}
