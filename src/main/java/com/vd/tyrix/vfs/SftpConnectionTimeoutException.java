package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a Sftp host did not answer in time.
 */
public class SftpConnectionTimeoutException extends IOException {
    public SftpConnectionTimeoutException(String message) {
        super(message);
    }
}
