package com.vd.txvault;

/**
 * What opens a vault. The password array is read while the vault is opened and not kept.
 */
public record TxVaultCredentials(char[] password) {
    public static TxVaultCredentials basic(char[] password) {
        return new TxVaultCredentials(password);
    }
}
