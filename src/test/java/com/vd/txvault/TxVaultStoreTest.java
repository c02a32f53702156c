/*
 * Exercises the vault store end to end on a temporary file: create makes an empty vault, and open
 * with the same password gives a store whose writes survive close and reopen. Raw byte edits
 * between sessions check how open and reads report damage. The tests share a fixed password and
 * timestamp, and writeByte patches the vault file in place while no store has it open.
 */
package com.vd.txvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxVaultStoreTest {
    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * The timestamp carries milliseconds, so the round trip through an entry must keep at least
     * millisecond precision.
     */
    private static final Instant MODIFIED = Instant.parse("2021-05-06T07:08:09.123Z");

    @TempDir
    Path root;

    @Test
    void filesAndFoldersWrittenAsTheRecipeDoesReadBackAfterReopening() throws IOException {
        Path vault = root.resolve("box.txvault");
        // The fixed seed gives the same 150,000 bytes on every run.
        byte[] big = new byte[150_000];
        new Random(7).nextBytes(big);
        TxVaultStore.create(vault, TxVaultCreateOptions.basic(PASSWORD));
        // No commit is called in this session, yet the reopened store must see the writes, so
        // closing is expected to persist them.
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD))) {
            store.createDirectory("/", "docs");
            store.writeFile("/docs", "big.bin", new ByteArrayInputStream(big), MODIFIED);
            store.writeFile("/", "empty.txt", InputStream.nullInputStream(), MODIFIED);
        }
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD))) {
            // The listing order is asserted exactly, with the folder before the file.
            assertEquals(List.of("docs", "empty.txt"), store.list("/").stream().map(TxVaultStore.Entry::name).toList());
            TxVaultStore.Entry entry = store.list("/docs").get(0);
            assertEquals(150_000L, entry.size());
            assertEquals(MODIFIED, entry.lastModified());
            try (InputStream input = store.openFile("/docs/big.bin")) {
                assertArrayEquals(big, input.readAllBytes());
            }
            assertEquals(0, store.openFile("/empty.txt").readAllBytes().length);
        }
        // ISO-8859-1 maps every byte to one char, so indexOf finds the name only if its bytes
        // appear as plain text in the vault file; -1 means they do not.
        assertEquals(-1, new String(Files.readAllBytes(vault), "ISO-8859-1").indexOf("big.bin"));
    }

    @Test
    void aWrongPasswordIsAnIntegrityFailureAndAForeignFileAFormatError() throws IOException {
        Path vault = root.resolve("box.txvault");
        TxVaultStore.create(vault, TxVaultCreateOptions.basic(PASSWORD));
        // A wrong password must be reported as an integrity failure, while a file with no vault
        // layout at all is a format error.
        assertThrows(TxVaultIntegrityException.class,
                () -> TxVaultStore.open(vault, TxVaultCredentials.basic("wrong".toCharArray())));
        assertThrows(TxVaultFormatException.class,
                () -> TxVaultStore.open(Files.writeString(root.resolve("plain.txvault"), "no vault"), TxVaultCredentials.basic(PASSWORD)));
        // Overwriting the single byte at offset 11 with 9 is expected to turn the same good vault
        // into a format error.
        writeByte(vault, 11, (byte) 9);
        assertThrows(TxVaultFormatException.class, () -> TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD)));
    }

    @Test
    void aChangedByteFailsOnlyTheEntryItLiesInAndNamesIt() throws IOException {
        Path vault = root.resolve("box.txvault");
        TxVaultStore.create(vault, TxVaultCreateOptions.basic(PASSWORD));
        long offset;
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD))) {
            store.writeFile("/", "a.txt", new ByteArrayInputStream("first".getBytes()), MODIFIED);
            store.writeFile("/", "b.txt", new ByteArrayInputStream("second".getBytes()), MODIFIED);
            store.commit();
            // The offset is read after commit and kept past close, so the byte can be patched
            // while no store has the file open.
            offset = store.entry("/a.txt").extentOffset();
        }
        // The patched byte is placed relative to a.txt's extent offset: b.txt must still read
        // back, and the failure must carry the path of the damaged entry.
        writeByte(vault, offset + 14, (byte) 0x55);
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD))) {
            assertEquals("second", new String(store.openFile("/b.txt").readAllBytes()));
            TxVaultIntegrityException failure = assertThrows(TxVaultIntegrityException.class,
                    () -> store.openFile("/a.txt").readAllBytes());
            assertEquals("/a.txt", failure.entryPath());
        }
    }

    @Test
    void theStorageReportAccountsForEveryByteOfTheLayout() throws IOException {
        Path vault = root.resolve("box.txvault");
        TxVaultStore.create(vault, TxVaultCreateOptions.basic(PASSWORD));
        try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic(PASSWORD))) {
            store.writeFile("/", "a.txt", new ByteArrayInputStream(new byte[100]), MODIFIED);
            store.writeFile("/", "b.txt", new ByteArrayInputStream(new byte[70_000]), MODIFIED);
            store.storageReport();
            store.writeFile("/", "a.txt", new ByteArrayInputStream(new byte[10]), MODIFIED);
            TxVaultStorageReport report = store.storageReport();
            assertEquals(TxVaultSizeMode.VARIABLE, report.sizeMode());
            // 70,010 is b.txt's 70,000 bytes plus the 10 bytes that replaced a.txt; the first
            // 100-byte a.txt no longer counts.
            assertEquals(70_010L, report.livePlaintextBytes());
            // Expected 70,094: the live plaintext plus 28 bytes taken three times.
            assertEquals(70_010L + 3 * 28, report.liveExtentBytes());
            // The replaced a.txt and the index before the previous one are free.
            assertEquals(2, report.freeExtentCount());
            // Together these pin the chain file size = outer size = logical used = tracked
            // encrypted + free, with no untracked tail, so every byte of the file is accounted
            // for.
            assertEquals(Files.size(vault), report.outerSize());
            assertEquals(report.outerSize(), report.logicalUsedBytes());
            assertEquals(report.logicalUsedBytes(), report.trackedEncryptedBytes() + report.freeExtentBytes());
            assertEquals(0L, report.untrackedTailBytes());
        }
    }

    /**
     * WRITE alone neither creates nor truncates the file, and the positional write leaves every
     * other byte as it was.
     */
    private static void writeByte(Path file, long offset, byte value) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.write(ByteBuffer.wrap(new byte[] {value}), offset);
        }
    }
}
