package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when the credentials for a S3 source were refused.
 */
public class S3AuthenticationException extends IOException {
    public S3AuthenticationException(String message) {
        super(message);
    }
}
