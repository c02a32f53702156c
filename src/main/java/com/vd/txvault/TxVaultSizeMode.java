/*
 * Pairs each size mode with an integer code and maps codes back to modes.
 */
package com.vd.txvault;

/**
 * Supported TxVault size modes.
 */
public enum TxVaultSizeMode {
    VARIABLE(1),
    FIXED(2);

    private final int code;

    TxVaultSizeMode(int code) {
        this.code = code;
    }

    int code() {
        return code;
    }

    static TxVaultSizeMode fromCode(int code) throws TxVaultFormatException {
        for (TxVaultSizeMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        // Codes other than 1 and 2 end here as a format error, never null.
        throw new TxVaultFormatException("Unsupported TxVault size mode.");
    }
}
