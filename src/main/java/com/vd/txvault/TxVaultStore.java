package com.vd.txvault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted vault in one local file. The file starts with a 44-byte header: the magic, the size
 * mode code, the PBKDF2 iteration count, the salt, then the offset and length of the active index.
 * File contents and index blobs follow it. Each blob is sealed with AES-GCM under a key derived from
 * the password with PBKDF2WithHmacSHA256 as a 12-byte nonce, the ciphertext and a 16-byte tag. A
 * file is stored in chunks of 64 KiB, each bound to its extent offset and chunk number. The index
 * holds all names, sizes, times and extent places and is bound to the header and its own offset.
 * Writes are appended. Commit appends a new index and points the header at it, so the index before
 * stays intact as the previous one. Older indexes and replaced file contents become free extents,
 * which this store never reuses. Paths are "/"-separated and start at "/".
 */
public final class TxVaultStore implements AutoCloseable {
    private static final byte[] MAGIC = {'T', 'X', 'V', 'A', 'U', 'L', 'T', 1};
    private static final int FIXED_HEADER_LENGTH = 32;
    private static final int HEADER_LENGTH = FIXED_HEADER_LENGTH + 12;
    private static final int ITERATIONS = 310_000;
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final int NONCE_LENGTH = 12;
    private static final int SEAL_OVERHEAD = NONCE_LENGTH + 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Entry ROOT = new Entry("/", true, 0L, Instant.EPOCH, 0L, 0L);

    private final FileChannel channel;
    private final byte[] fixedHeader;
    private final TxVaultSizeMode sizeMode;
    private final SecretKey key;
    private final Map<String, Entry> entries = new TreeMap<>();
    private final List<Extent> freeExtents = new ArrayList<>();
    private Extent activeIndex;
    private Extent previousIndex;
    private long appendOffset;
    private boolean dirty;

    private TxVaultStore(FileChannel channel, byte[] fixedHeader, char[] password, Extent activeIndex) throws IOException {
        this.channel = channel;
        this.fixedHeader = fixedHeader;
        ByteBuffer header = ByteBuffer.wrap(fixedHeader);
        sizeMode = TxVaultSizeMode.fromCode(header.getInt(MAGIC.length));
        key = deriveKey(password, Arrays.copyOfRange(fixedHeader, 16, FIXED_HEADER_LENGTH), header.getInt(12));
        this.activeIndex = activeIndex;
        if (activeIndex == null) {
            appendOffset = HEADER_LENGTH;
            dirty = true;
        } else {
            readIndex();
            appendOffset = activeIndex.end();
        }
    }

    /**
     * Makes a new, empty variable-size vault; an existing file is never replaced.
     */
    public static void create(Path path, TxVaultCreateOptions options) throws IOException {
        byte[] salt = new byte[FIXED_HEADER_LENGTH - 16];
        RANDOM.nextBytes(salt);
        byte[] header = ByteBuffer.allocate(FIXED_HEADER_LENGTH).put(MAGIC).putInt(TxVaultSizeMode.VARIABLE.code())
                .putInt(ITERATIONS).put(salt).array();
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                StandardOpenOption.WRITE)) {
            try {
                writeAt(channel, ByteBuffer.wrap(header), 0L);
                new TxVaultStore(channel, header, options.password(), null).commit();
            } catch (IOException | RuntimeException ex) {
                Files.deleteIfExists(path);
                throw ex;
            }
        }
    }

    /**
     * Opens a vault; a wrong password or a changed index fails with TxVaultIntegrityException, and a
     * file that is no vault with TxVaultFormatException. A read-only file opens for reading only.
     */
    public static TxVaultStore open(Path path, TxVaultCredentials credentials) throws IOException {
        FileChannel channel = Files.isWritable(path)
                ? FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
                : FileChannel.open(path, StandardOpenOption.READ);
        try {
            ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
            int read = 0;
            while (header.hasRemaining() && read >= 0) {
                read = channel.read(header, header.position());
            }
            if (header.hasRemaining() || !Arrays.equals(MAGIC, Arrays.copyOf(header.array(), MAGIC.length))) {
                throw new TxVaultFormatException("Not a TxVault file.");
            }
            Extent index = new Extent(header.getLong(FIXED_HEADER_LENGTH), header.getInt(FIXED_HEADER_LENGTH + 8));
            return new TxVaultStore(channel, Arrays.copyOf(header.array(), FIXED_HEADER_LENGTH), credentials.password(), index);
        } catch (IOException | RuntimeException ex) {
            channel.close();
            throw ex;
        }
    }

    public synchronized void createDirectory(String parentPath, String name) throws IOException {
        String path = childPath(parentPath, name);
        if (entries.containsKey(path)) {
            throw new FileAlreadyExistsException(path);
        }
        entries.put(path, new Entry(path, true, 0L, Instant.now(), 0L, 0L));
        dirty = true;
    }

    /**
     * Stores the stream as the named file, replacing a file of that name; a failed write leaves the
     * vault as it was.
     */
    public synchronized void writeFile(String parentPath, String name, InputStream data, Instant lastModified)
            throws IOException {
        String path = childPath(parentPath, name);
        Entry existing = entries.get(path);
        if (existing != null && existing.directory()) {
            throw new FileAlreadyExistsException(path);
        }
        long offset = appendOffset;
        long size = 0L;
        byte[] buffer = new byte[CHUNK_SIZE];
        try {
            int read;
            for (int chunk = 0; (read = data.readNBytes(buffer, 0, CHUNK_SIZE)) > 0; chunk++) {
                byte[] sealed = seal(buffer, read, chunkAad(offset, chunk));
                writeAt(channel, ByteBuffer.wrap(sealed), appendOffset);
                appendOffset += sealed.length;
                size += read;
            }
        } catch (IOException | RuntimeException ex) {
            appendOffset = offset;
            throw ex;
        }
        if (existing != null) {
            freeExtents.add(new Extent(existing.extentOffset(), existing.extentLength()));
        }
        entries.put(path, new Entry(path, false, size, lastModified == null ? Instant.now() : lastModified,
                offset, appendOffset - offset));
        dirty = true;
    }

    /**
     * The folder's direct children in name order.
     */
    public synchronized List<Entry> list(String directoryPath) throws IOException {
        requireDirectory(directoryPath);
        String prefix = "/".equals(directoryPath) ? "/" : directoryPath + "/";
        return entries.values().stream()
                .filter(entry -> entry.path().startsWith(prefix) && entry.path().indexOf('/', prefix.length()) < 0)
                .toList();
    }

    /**
     * The entry at the path, or null when there is none; "/" is the root folder.
     */
    public synchronized Entry entry(String path) {
        return "/".equals(path) ? ROOT : entries.get(path);
    }

    /**
     * Reads a file's content; a chunk that fails its check throws TxVaultIntegrityException naming
     * the file.
     */
    public synchronized InputStream openFile(String path) throws IOException {
        Entry entry = entries.get(path);
        if (entry == null || entry.directory()) {
            throw new NoSuchFileException(path);
        }
        return new EntryInput(entry);
    }

    /**
     * Writes the index of the changes made so far, so that they survive; does nothing without
     * changes.
     */
    public synchronized void commit() throws IOException {
        if (!dirty) {
            return;
        }
        List<Extent> free = new ArrayList<>(freeExtents);
        if (previousIndex != null) {
            free.add(previousIndex);
        }
        byte[] index = serializeIndex(activeIndex, free);
        byte[] sealed = seal(index, index.length, indexAad(appendOffset));
        writeAt(channel, ByteBuffer.wrap(sealed), appendOffset);
        channel.force(false);
        Extent written = new Extent(appendOffset, sealed.length);
        writeAt(channel, ByteBuffer.allocate(12).putLong(written.offset()).putInt(sealed.length).flip(), FIXED_HEADER_LENGTH);
        channel.truncate(written.end());
        channel.force(true);
        freeExtents.clear();
        freeExtents.addAll(free);
        previousIndex = activeIndex;
        activeIndex = written;
        appendOffset = written.end();
        dirty = false;
    }

    /**
     * The vault's figures after a commit. The header and active index are the active metadata; the
     * file's committed length is the logical size and is made of metadata, live and free extents.
     * This store writes only variable-size vaults and never reuses free extents, so the fixed size
     * and the reusable and pending figures are zero.
     */
    public synchronized TxVaultStorageReport storageReport() throws IOException {
        commit();
        long plaintext = 0L;
        long extents = 0L;
        for (Entry entry : entries.values()) {
            plaintext += entry.size();
            extents += entry.extentLength();
        }
        long free = freeExtents.stream().mapToLong(Extent::length).sum();
        long outer = channel.size();
        return new TxVaultStorageReport(sizeMode, outer, 0L, activeIndex.end(), plaintext, extents,
                HEADER_LENGTH + activeIndex.length(), previousIndex == null ? 0L : previousIndex.length(),
                free, 0L, 0L, freeExtents.size(), 0, outer - activeIndex.end());
    }

    /**
     * Commits and closes the file; later calls do nothing.
     */
    @Override
    public synchronized void close() throws IOException {
        if (channel.isOpen()) {
            try {
                commit();
            } finally {
                channel.close();
            }
        }
    }

    private void readIndex() throws IOException {
        byte[] plain = unseal(readAt(activeIndex.offset(), activeIndex.length(), null), indexAad(activeIndex.offset()), null);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(plain));
        for (int count = input.readInt(); count > 0; count--) {
            Entry entry = new Entry(input.readUTF(), input.readBoolean(), input.readLong(),
                    Instant.ofEpochSecond(input.readLong(), input.readInt()), input.readLong(), input.readLong());
            entries.put(entry.path(), entry);
        }
        previousIndex = new Extent(input.readLong(), input.readLong());
        previousIndex = previousIndex.length() == 0 ? null : previousIndex;
        for (int count = input.readInt(); count > 0; count--) {
            freeExtents.add(new Extent(input.readLong(), input.readLong()));
        }
    }

    private byte[] serializeIndex(Extent previous, List<Extent> free) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(entries.size());
        for (Entry entry : entries.values()) {
            output.writeUTF(entry.path());
            output.writeBoolean(entry.directory());
            output.writeLong(entry.size());
            output.writeLong(entry.lastModified().getEpochSecond());
            output.writeInt(entry.lastModified().getNano());
            output.writeLong(entry.extentOffset());
            output.writeLong(entry.extentLength());
        }
        output.writeLong(previous == null ? 0L : previous.offset());
        output.writeLong(previous == null ? 0L : previous.length());
        output.writeInt(free.size());
        for (Extent extent : free) {
            output.writeLong(extent.offset());
            output.writeLong(extent.length());
        }
        return bytes.toByteArray();
    }

    private String childPath(String parentPath, String name) throws IOException {
        requireDirectory(parentPath);
        if (name == null || name.isEmpty() || name.contains("/") || ".".equals(name) || "..".equals(name)) {
            throw new IOException("Invalid name in a vault: " + name);
        }
        return ("/".equals(parentPath) ? "" : parentPath) + "/" + name;
    }

    private void requireDirectory(String path) throws IOException {
        Entry entry = entry(path);
        if (entry == null) {
            throw new NoSuchFileException(path);
        }
        if (!entry.directory()) {
            throw new NotDirectoryException(path);
        }
    }

    /**
     * Reads length bytes at offset; a range outside the file counts as changed data.
     */
    private byte[] readAt(long offset, long length, String entryPath) throws IOException {
        if (offset < HEADER_LENGTH || length < SEAL_OVERHEAD || offset + length > channel.size()) {
            throw integrityFailure(entryPath);
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, offset + buffer.position()) < 0) {
                throw integrityFailure(entryPath);
            }
        }
        return buffer.array();
    }

    private static void writeAt(FileChannel channel, ByteBuffer buffer, long offset) throws IOException {
        long position = offset;
        while (buffer.hasRemaining()) {
            position += channel.write(buffer, position);
        }
    }

    private byte[] seal(byte[] plain, int length, byte[] aad) throws IOException {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        byte[] sealed = Arrays.copyOf(nonce, length + SEAL_OVERHEAD);
        try {
            cipher(Cipher.ENCRYPT_MODE, nonce, aad).doFinal(plain, 0, length, sealed, NONCE_LENGTH);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        return sealed;
    }

    private byte[] unseal(byte[] sealed, byte[] aad, String entryPath) throws IOException {
        try {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, NONCE_LENGTH), aad)
                    .doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);
        } catch (AEADBadTagException ex) {
            throw integrityFailure(entryPath);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private Cipher cipher(int mode, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher;
    }

    private byte[] indexAad(long offset) {
        return ByteBuffer.allocate(FIXED_HEADER_LENGTH + 8).put(fixedHeader).putLong(offset).array();
    }

    private static byte[] chunkAad(long extentOffset, int chunk) {
        return ByteBuffer.allocate(12).putLong(extentOffset).putInt(chunk).array();
    }

    /**
     * A null entry path stands for the index, which a wrong password also fails to open.
     */
    private static TxVaultIntegrityException integrityFailure(String entryPath) {
        return entryPath == null
                ? new TxVaultIntegrityException("Wrong password, or the vault's index was changed.", null)
                : new TxVaultIntegrityException("The data of " + entryPath + " failed its integrity check.", entryPath);
    }

    private static SecretKey deriveKey(char[] password, byte[] salt, int iterations) throws IOException {
        if (iterations <= 0) {
            throw new TxVaultFormatException("Unsupported TxVault key derivation.");
        }
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * A file or folder of the vault. size is the plaintext length; the extent is where the sealed
     * content lies in the vault file (zero for folders).
     */
    public record Entry(String path, boolean directory, long size, Instant lastModified, long extentOffset,
                        long extentLength) {
        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private record Extent(long offset, long length) {
        long end() {
            return offset + length;
        }
    }

    /**
     * Decrypts one chunk at a time while the file is read.
     */
    private final class EntryInput extends InputStream {
        private final Entry entry;
        private long chunkOffset;
        private int chunkIndex;
        private long remaining;
        private byte[] chunk = new byte[0];
        private int position;

        private EntryInput(Entry entry) {
            this.entry = entry;
            chunkOffset = entry.extentOffset();
            remaining = entry.size();
        }

        @Override
        public int read() throws IOException {
            return position == chunk.length && !nextChunk() ? -1 : chunk[position++] & 0xFF;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, target.length);
            if (length == 0) {
                return 0;
            }
            if (position == chunk.length && !nextChunk()) {
                return -1;
            }
            int count = Math.min(length, chunk.length - position);
            System.arraycopy(chunk, position, target, offset, count);
            position += count;
            return count;
        }

        private boolean nextChunk() throws IOException {
            if (remaining == 0L) {
                return false;
            }
            int plain = (int) Math.min(CHUNK_SIZE, remaining);
            byte[] sealed = readAt(chunkOffset, plain + SEAL_OVERHEAD, entry.path());
            chunk = unseal(sealed, chunkAad(entry.extentOffset(), chunkIndex), entry.path());
            chunkOffset += sealed.length;
            chunkIndex++;
            remaining -= plain;
            position = 0;
            return true;
        }
    }
}
