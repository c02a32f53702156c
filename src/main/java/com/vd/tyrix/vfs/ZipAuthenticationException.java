package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when an encrypted zip archive could not be opened with the given password.
 */
public class ZipAuthenticationException extends IOException {
    public ZipAuthenticationException(String message) {
        super(message);
    }
}
