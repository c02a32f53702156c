package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when the credentials for a Ftp source were refused.
 */
public class FtpAuthenticationException extends IOException {
    public FtpAuthenticationException(String message) {
        super(message);
    }
}
