package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.PanelLocationAccessPolicy;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.txvault.TxVaultIntegrityException;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Lets a panel open a location inside a locked TxVault only after the vault was unlocked with its
 * password; every other location opens as it is.
 */
public final class ContainerUnlockPolicy implements PanelLocationAccessPolicy {
    private final Component parent;
    private final AppDialogService dialogService;

    public ContainerUnlockPolicy(Component parent, AppDialogService dialogService) {
        this.parent = parent;
        this.dialogService = dialogService;
    }

    /**
     * Asks for the password of a locked vault. Cancelling, or a password that fails, gives false;
     * a failure is also shown in a message.
     */
    @Override
    public boolean requireOpen(PanelLocation location) {
        if (!EntryProviders.txVault().isLocked(location)) {
            return true;
        }
        String title = I18n.tr("dialog.txvault_password_title");
        char[] password = dialogService.promptPassword(parent, title,
                I18n.tr("dialog.txvault_password_message", location.displayPath()), I18n.tr("dialog.txvault_password_label"));
        if (password == null) {
            return false;
        }
        try {
            EntryProviders.txVault().unlock(location, password);
            return true;
        } catch (IOException ex) {
            String message = ex instanceof TxVaultIntegrityException
                    ? I18n.tr("error.txvault_wrong_password", location.displayPath())
                    : I18n.tr("error.txvault_open_failed", location.displayPath(), ex.getMessage());
            dialogService.showMessage(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            Arrays.fill(password, '\0');
        }
    }
}
