package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when the credentials for a Smb source were refused.
 */
public class SmbAuthenticationException extends IOException {
    public SmbAuthenticationException(String message) {
        super(message);
    }
}
