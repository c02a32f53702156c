package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when the credentials for a Sftp source were refused.
 */
public class SftpAuthenticationException extends IOException {
    public SftpAuthenticationException(String message) {
        super(message);
    }
}
