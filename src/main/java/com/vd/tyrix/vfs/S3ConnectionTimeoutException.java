package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a S3 host did not answer in time.
 */
public class S3ConnectionTimeoutException extends IOException {
    public S3ConnectionTimeoutException(String message) {
        super(message);
    }
}
