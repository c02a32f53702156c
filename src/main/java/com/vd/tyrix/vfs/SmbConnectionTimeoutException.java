package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a Smb host did not answer in time.
 */
public class SmbConnectionTimeoutException extends IOException {
    public SmbConnectionTimeoutException(String message) {
        super(message);
    }
}
