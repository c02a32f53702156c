package com.vd.tyrix.remote;

/**
 * An SFTP host reached with a user name and password. The password is kept only in memory.
 */
public record SftpConnectionSpec(String host, int port, String user, String password) implements RemoteConnectionSpec {
    /**
     * "user@host:port", the part of an SFTP display path that names the connection.
     */
    public String authority() {
        return user + "@" + host + ":" + port;
    }
}
