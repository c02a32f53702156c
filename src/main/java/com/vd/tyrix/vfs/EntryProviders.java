package com.vd.tyrix.vfs;

import java.util.List;

/**
 * The providers the program knows, the local disk first.
 */
public final class EntryProviders {
    private static final LocalEntryProvider LOCAL = new LocalEntryProvider();
    private static final ZipEntryProvider ZIP = new ZipEntryProvider();
    private static final SftpEntryProvider SFTP = new SftpEntryProvider();
    private static final TxVaultEntryProvider TXVAULT = new TxVaultEntryProvider();

    private EntryProviders() {
    }

    public static LocalEntryProvider local() {
        return LOCAL;
    }

    static ZipEntryProvider zip() {
        return ZIP;
    }

    /**
     * True for providers that reach another host; transfers through them are throttled.
     */
    public static boolean isRemoteProviderId(String providerId) {
        return providerId != null && List.of("ftp", "sftp", "s3", "smb", "webdav").contains(providerId);
    }

    public static SftpEntryProvider sftp() {
        return SFTP;
    }

    public static TxVaultEntryProvider txVault() {
        return TXVAULT;
    }

    public static List<EntryProvider> all() {
        return List.of(LOCAL, ZIP, TXVAULT, SFTP);
    }

    /**
     * The unlocked containers: open vaults.
     */
    public static int sensitiveSessionCount() {
        return TXVAULT.sessionCount();
    }

    /**
     * Locks every unlocked container and returns how many there were.
     */
    public static int forgetSensitiveSessions() {
        return TXVAULT.forgetSessions();
    }

    /**
     * True when the location lies inside an unlocked container.
     */
    public static boolean hasSensitiveSession(PanelLocation location) {
        return TXVAULT.hasSession(location);
    }
}
