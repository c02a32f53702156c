package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a Ftp host did not answer in time.
 */
public class FtpConnectionTimeoutException extends IOException {
    public FtpConnectionTimeoutException(String message) {
        super(message);
    }
}
