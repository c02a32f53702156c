/*
 * Tests a TxVault file opened as a folder through the vault entry provider. A new vault starts
 * locked; unlocking it creates a sensitive session that EntryProviders.forgetSensitiveSessions
 * ends again. While unlocked, VirtualFileOperations copies a local tree in, and after relocking
 * and unlocking once more the same tree is read back and copied out with its contents intact.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxVaultEntryProviderTest {
    @TempDir
    Path root;

    /**
     * Sessions are held by the shared EntryProviders, so each test relocks every vault it opened
     * before the next test runs.
     */
    @AfterEach
    void lock() {
        EntryProviders.forgetSensitiveSessions();
    }

    /**
     * Listing a locked vault throws IOException. Once unlocked, the location is not persisted and
     * its parent is the folder holding the vault file. Copying the source folder counts one
     * processed item, and forgetting sessions ends exactly one. After a new unlock the tree sits
     * at the vault path plus "/tree", its leaf reads "leaf text", and copying the vault's top
     * listing out writes out/tree/leaf.txt.
     */
    @Test
    void anUnlockedVaultTakesCopiesInAndGivesEqualCopiesOut() throws IOException {
        Path vault = root.resolve("box.txvault");
        TxVaultStore.create(vault, TxVaultCreateOptions.basic("pw".toCharArray()));
        Path source = Files.createDirectories(root.resolve("source/tree"));
        Files.writeString(source.resolve("leaf.txt"), "leaf text");
        Path out = Files.createDirectories(root.resolve("out"));
        FileItem vaultItem = EntryProviders.local().fileItemForPath(vault);
        PanelLocation top = vaultItem.navigationTarget();
        assertTrue(EntryProviders.txVault().isLocked(top));
        assertThrows(IOException.class, () -> top.provider().list(top, true));

        EntryProviders.txVault().unlock(top, "pw".toCharArray());
        assertTrue(EntryProviders.hasSensitiveSession(top));
        assertFalse(top.provider().persistsLocation(top));
        assertEquals(EntryProviders.local().locationForPath(root), top.provider().parentOf(top));
        VirtualFileOperations operations = new VirtualFileOperations(progress -> { }, new TransferBandwidthLimiter());
        List<FileItem> sources = List.of(EntryProviders.local().fileItemForPath(source));
        assertEquals(1, operations.copy(sources, top, null).processedCount());

        assertEquals(1, EntryProviders.forgetSensitiveSessions());
        EntryProviders.txVault().unlock(top, "pw".toCharArray());
        PanelLocation tree = top.provider().list(top, true).get(0).navigationTarget();
        assertEquals(vault + "/tree", tree.displayPath());
        FileItem leaf = tree.provider().list(tree, true).get(0);
        try (InputStream input = leaf.entry().provider().openInput(leaf.entry())) {
            assertEquals("leaf text", new String(input.readAllBytes()));
        }
        assertEquals(1, operations.copy(top.provider().list(top, true), EntryProviders.local().locationForPath(out), null)
                .processedCount());
        assertEquals("leaf text", Files.readString(out.resolve("tree/leaf.txt")));
    }
}
