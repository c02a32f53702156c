package com.vd.tyrix.vfs;

import java.util.List;

/**
 * The providers the program knows, the local disk first.
 */
public final class EntryProviders {
    private static final LocalEntryProvider LOCAL = new LocalEntryProvider();
    private static final ZipEntryProvider ZIP = new ZipEntryProvider();
    private static final SftpEntryProvider SFTP = new SftpEntryProvider();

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

    public static List<EntryProvider> all() {
        return List.of(LOCAL, ZIP, SFTP);
    }
}
