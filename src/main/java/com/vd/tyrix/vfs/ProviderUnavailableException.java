package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Thrown when a provider cannot serve requests at all, such as a closed connection.
 */
public class ProviderUnavailableException extends IOException {
    public ProviderUnavailableException(String message) {
        super(message);
    }
}
