package com.vd.tyrix.settings.storage;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Passwords that recipe steps keep for their runs, by key, in the user's own preferences node
 * com/vd/tyrix/secrets. They are stored as they are, readable by anyone who can read the user's
 * preferences.
 */
public final class SecretStore {
    private final Preferences node = Preferences.userRoot().node("com/vd/tyrix/secrets");

    /**
     * False when the preferences cannot be read.
     */
    public boolean available() {
        try {
            node.keys();
            return true;
        } catch (BackingStoreException | IllegalStateException ex) {
            return false;
        }
    }

    /**
     * The stored secret, or null when none is stored under the key.
     */
    public String load(String key) {
        return node.get(key, null);
    }

    public void save(String key, String secret) {
        node.put(key, secret);
    }
}
