package com.vd.txvault;

/**
 * How a new vault is made. The password array is read while the vault is created and not kept.
 */
public record TxVaultCreateOptions(char[] password) {
    /**
     * A variable-size vault protected by the password.
     */
    public static TxVaultCreateOptions basic(char[] password) {
        return new TxVaultCreateOptions(password);
    }
}
