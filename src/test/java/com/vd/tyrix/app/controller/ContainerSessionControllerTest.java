/*
 * Tests how panels enter and leave a password-protected vault file. Each test starts from a vault
 * created with password "pw" that holds one folder, docs, plus the location of the vault root;
 * after each test all sensitive sessions are forgotten. The first test drives navigation with a
 * stubbed dialog service that answers password prompts from a queue and records every message it
 * is asked to show. The second test locks vaults through ContainerSessionController and checks
 * where both panels end up and what status each call reports.
 */
package com.vd.tyrix.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultStore;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerSessionControllerTest {
    @TempDir
    Path root;

    private final Deque<String> passwords = new ArrayDeque<>();
    private final List<String> messages = new ArrayList<>();
    private PanelLocation top;

    @BeforeEach
    void setUp() throws IOException {
        Path vault = root.resolve("box.txvault");
        TxVaultStore.create(vault, TxVaultCreateOptions.basic("pw".toCharArray()));
        // Opening the vault with the same password adds the docs folder that the second test
        // navigates into.
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic("pw".toCharArray()))) {
            store.createDirectory("/", "docs");
        }
        // The navigation target of the vault file is the vault's root location, kept as top.
        top = EntryProviders.local().fileItemForPath(vault).navigationTarget();
    }

    @AfterEach
    void lock() {
        // Without this step a vault unlocked in one test would stay unlocked through
        // EntryProviders for the tests that follow.
        EntryProviders.forgetSensitiveSessions();
    }

    @Test
    void aPanelOpensAVaultOnlyWithItsPasswordAndStaysPutOtherwise() {
        AppDialogService dialogs = new AppDialogService() {
            @Override
            public char[] promptPassword(Component parent, String title, String message, String fieldLabel) {
                // An empty queue returns null, as a cancelled prompt would.
                String password = passwords.poll();
                return password == null ? null : password.toCharArray();
            }

            @Override
            public void showMessage(Component parent, String message, String title, int messageType) {
                messages.add(message);
            }
        };
        FilePanel panel = new FilePanel(new ContainerUnlockPolicy(null, dialogs), message -> { });
        PanelLocation folder = EntryProviders.local().locationForPath(root);
        assertTrue(panel.navigateToLocation(folder));
        // No password is queued yet, so the prompt returns null and the panel stays where it is
        // without showing any message.
        assertFalse(panel.navigateToLocation(top));
        assertTrue(messages.isEmpty());
        passwords.add("wrong");
        assertFalse(panel.navigateToLocation(top));
        // A wrong password leaves the panel in its folder and shows exactly one message, which
        // names the vault.
        assertEquals(List.of(I18n.tr("error.txvault_wrong_password", top.displayPath())), messages);
        assertEquals(folder, panel.getCurrentLocation());
        passwords.add("pw");
        assertTrue(panel.navigateToLocation(top));
        assertEquals(top, panel.getCurrentLocation());
    }

    @Test
    void lockingMovesBothPanelsOutOfTheVaultAndForgetsIt() throws IOException {
        // The vault is unlocked through the provider directly, with no dialog, so the panels can
        // open locations inside it.
        EntryProviders.txVault().unlock(top, "pw".toCharArray());
        // The vault holds only docs, so the first entry is that folder.
        PanelLocation docs = top.provider().list(top, true).get(0).navigationTarget();
        List<String> status = new ArrayList<>();
        PanelHost left = new PanelHost(message -> { });
        PanelHost right = new PanelHost(message -> { });
        left.openTab(docs, FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
        right.openTab(top, FileTableSortState.defaults(), FilePanelViewMode.DETAILS);
        // The suppliers let the controller fetch both hosts at the moment it runs.
        ContainerSessionController controller = new ContainerSessionController(() -> left, () -> right, status::add);

        // Both panels are inside the vault, one in a subfolder and one at its root, and both move
        // out to the folder that holds the vault file.
        controller.lockUnlockedContainers();
        PanelLocation folder = EntryProviders.local().locationForPath(root);
        assertEquals(folder, left.activePanel().getCurrentLocation());
        assertEquals(folder, right.activePanel().getCurrentLocation());
        assertTrue(EntryProviders.txVault().isLocked(top));
        // A second call finds nothing unlocked and reports that instead, so each call adds one
        // status message.
        controller.lockUnlockedContainers();
        assertEquals(List.of(I18n.tr("status.unlocked_containers_locked"), I18n.tr("status.no_unlocked_containers")), status);
    }
}
