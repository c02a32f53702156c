package com.vd.tyrix.vfs;

import java.nio.file.Path;

/**
 * A folder a panel can show: the directory entry of a provider and the path shown to the user.
 */
public record PanelLocation(EntryRef asEntry, String displayPath) {
    public EntryProvider provider() {
        return asEntry.provider();
    }

    public String providerId() {
        return asEntry.providerId();
    }

    /**
     * Null unless the location is a local folder.
     */
    public Path localPath() {
        return asEntry.localPath();
    }
}
