package com.vd.tyrix.vfs;

/**
 * Placeholder until SFTP connections come (issue 16): it holds only the id that tells SFTP
 * locations apart, and is not yet an EntryProvider.
 */
public final class SftpEntryProvider {
    public static final String ID = "sftp";

    SftpEntryProvider() {
    }

    public String id() {
        return ID;
    }
}
