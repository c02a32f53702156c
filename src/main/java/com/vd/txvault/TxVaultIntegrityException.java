package com.vd.txvault;

import java.io.IOException;

/**
 * Thrown when a TxVault entry's content does not match its authentication data.
 */
public class TxVaultIntegrityException extends IOException {
    private final String entryPath;

    public TxVaultIntegrityException(String message, String entryPath) {
        super(message);
        this.entryPath = entryPath;
    }

    public String entryPath() {
        return entryPath;
    }
}
