package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a WebDav host did not answer in time.
 */
public class WebDavConnectionTimeoutException extends IOException {
    public WebDavConnectionTimeoutException(String message) {
        super(message);
    }
}
