package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when the credentials for a WebDav source were refused.
 */
public class WebDavAuthenticationException extends IOException {
    public WebDavAuthenticationException(String message) {
        super(message);
    }
}
