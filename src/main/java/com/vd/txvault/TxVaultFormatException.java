package com.vd.txvault;

import java.io.IOException;

/**
 * Thrown when a file is not a TxVault or its header holds values this store cannot read.
 */
public class TxVaultFormatException extends IOException {
    public TxVaultFormatException(String message) {
        super(message);
    }
}
