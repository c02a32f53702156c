/*
 * Tracks unlocked vaults in a map from the vault file path to a Session holding the open
 * TxVaultStore, guarded by the provider's own lock. Every operation splits the entry path into the
 * vault file and the inner path, then looks up the session and fails with a locked-vault error
 * when there is none, so unlock must come before listing, reading or writing. Adding folders and
 * files commits the store at once unless a mutation transaction is open on that vault; then the
 * last transaction to close commits. Deleting and changing attributes always fail.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The entries of TxVault containers on the local disk. An entry path is the vault path, "!" and the
 * inner path ("/tmp/a.txvault!/dir/f.txt"); a location shows as the vault path followed by the
 * inner path. A vault is listed only while it is unlocked: unlock opens it with its password and
 * keeps it open as a sensitive session until the sessions are forgotten. Locations inside a vault
 * are not saved with the tabs.
 */
public final class TxVaultEntryProvider implements EntryProvider {
    public static final String ID = "txvault";
    public static final String EXTENSION = ".txvault";
    /**
     * Prefix of the keys persistenceKey builds; locationForPersistenceKey never reads one back.
     */
    private static final String KEY_PREFIX = ID + ":";

    /**
     * Keyed by the vault path exactly as vaultPath returns it; a plain HashMap, so every access
     * holds the lock on this provider.
     */
    private final Map<Path, Session> sessions = new HashMap<>();

    TxVaultEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    public static boolean isVaultFile(Path path) {
        Path name = path.getFileName();
        // Lowercasing with Locale.ROOT makes "A.TXVAULT" match; a path with no file name, such as
        // a root, gives false.
        return name != null && name.toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    public PanelLocation rootLocation(Path vault) {
        // Absolute and normalized, so the same vault reached through different relative paths maps
        // to one session key.
        return location(vault.toAbsolutePath().normalize(), "/");
    }

    /**
     * True for a location inside a vault that is not unlocked.
     */
    public synchronized boolean isLocked(PanelLocation location) {
        // Null and foreign locations give false here and in hasSession alike, so the two are not
        // opposites.
        return location != null && location.provider() == this && !sessions.containsKey(vaultPath(location.asEntry()));
    }

    /**
     * True for a location inside an unlocked vault.
     */
    public synchronized boolean hasSession(PanelLocation location) {
        return location != null && location.provider() == this && sessions.containsKey(vaultPath(location.asEntry()));
    }

    /**
     * Opens the location's vault with the password; a wrong one fails with
     * TxVaultIntegrityException. The caller may clear the password afterwards.
     */
    public synchronized void unlock(PanelLocation location, char[] password) throws IOException {
        Path vault = vaultPath(location.asEntry());
        // A vault already unlocked keeps its session and the password is not checked again; if
        // open throws, nothing is stored and the vault stays locked.
        if (!sessions.containsKey(vault)) {
            sessions.put(vault, new Session(TxVaultStore.open(vault, TxVaultCredentials.basic(password))));
        }
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /**
     * Closes every unlocked vault and returns how many there were.
     */
    public synchronized int forgetSessions() {
        int count = sessions.size();
        // Each store is closed in turn; a failure is logged and the loop goes on to the rest.
        for (Map.Entry<Path, Session> session : sessions.entrySet()) {
            try {
                session.getValue().store.close();
            } catch (IOException ex) {
                DiagnosticsLog.warn("txvault.close_failed", Map.of("vault", session.getKey().toString()), ex);
            }
        }
        // Cleared even after close failures, so every vault counts as locked afterwards and the
        // returned count includes the ones that failed.
        sessions.clear();
        return count;
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException {
        return listChildren(location.asEntry(), includeHidden);
    }

    @Override
    public List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException {
        Path vault = vaultPath(directory);
        List<FileItem> items = new ArrayList<>();
        // includeHidden is not used, so every entry the store lists is shown; entry.path() is an
        // inner path and builds both the entry and its location.
        for (TxVaultStore.Entry entry : session(directory).store.list(innerOf(directory))) {
            items.add(FileItem.from(entry(vault, entry.path()), entry.directory() ? location(vault, entry.path()) : null,
                    entry.name(), entry.directory() ? -1L : entry.size(), entry.lastModified(), "", entry.directory()));
        }
        return items;
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        return parentOf(location.asEntry());
    }

    /**
     * The vault's top level leads to the local folder that holds the vault file.
     */
    @Override
    public PanelLocation parentOf(EntryRef entry) {
        String inner = innerOf(entry);
        if ("/".equals(inner)) {
            Path folder = vaultPath(entry).getParent();
            // The local provider takes over above the vault; a vault file with no parent folder
            // gives null.
            return folder == null ? null : EntryProviders.local().locationForPath(folder);
        }
        int slash = inner.lastIndexOf('/');
        // "/dir/f.txt" gives "/dir"; "/dir" has its last '/' at 0 and gives "/".
        return location(vaultPath(entry), slash <= 0 ? "/" : inner.substring(0, slash));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        TxVaultStore.Entry found = session(entry).store.entry(innerOf(entry));
        // Null both for a missing entry and for a file.
        return found != null && found.directory() ? location(vaultPath(entry), innerOf(entry)) : null;
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        return KEY_PREFIX + location.asEntry().path();
    }

    /**
     * Vault locations are never saved, so no key leads into one.
     */
    @Override
    public PanelLocation locationForPersistenceKey(String key) {
        return null;
    }

    @Override
    public boolean persistsLocation(PanelLocation location) {
        return false;
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        String inner = innerOf(entry);
        // "/tmp/a.txvault" and "/dir" show as "/tmp/a.txvault/dir"; the root shows as the vault
        // path alone.
        return vaultPath(entry) + ("/".equals(inner) ? "" : inner);
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        return session(entry).store.openFile(innerOf(entry));
    }

    /**
     * Files and folders can be added to a writable vault; nothing in it is deleted or changed.
     */
    @Override
    public boolean supports(PanelLocation location, EntryCapability capability) {
        // Every other capability is false; writability of the vault file is checked anew on each
        // call.
        return capability == EntryCapability.MUTATE && Files.isWritable(vaultPath(location.asEntry()));
    }

    @Override
    public void validateExport(EntryRef entry) throws IOException {
        if (session(entry).store.entry(innerOf(entry)) == null) {
            throw new NoSuchFileException(displayEntryPath(entry));
        }
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String name) throws IOException {
        String inner = childInner(innerOf(directory.asEntry()), name);
        // Null when the store has no entry at that inner path; the child need not be a folder.
        return session(directory.asEntry()).store.entry(inner) == null ? null : entry(vaultPath(directory.asEntry()), inner);
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation parent, String name) {
        return location(vaultPath(parent.asEntry()), childInner(innerOf(parent.asEntry()), name));
    }

    @Override
    public void createDirectory(PanelLocation parent, String name) throws IOException {
        Session session = session(parent.asEntry());
        session.store.createDirectory(innerOf(parent.asEntry()), name);
        // Commits right away unless a transaction on this vault is still open.
        commitOutsideTransaction(session);
    }

    @Override
    public void writeFile(PanelLocation directory, String name, InputStream input) throws IOException {
        Session session = session(directory.asEntry());
        session.store.writeFile(innerOf(directory.asEntry()), name, input, Instant.now());
        commitOutsideTransaction(session);
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        // Always fails, in line with supports offering only MUTATE.
        throw new IOException(I18n.tr("error.txvault_change_not_supported"));
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        TxVaultStore.Entry found = session(entry).store.entry(innerOf(entry));
        if (found == null) {
            throw new NoSuchFileException(displayEntryPath(entry));
        }
        return new EntryAttributes(Set.of(), found.lastModified());
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
        throw new IOException(I18n.tr("error.txvault_change_not_supported"));
    }

    /**
     * Writes inside the transaction reach the vault's index once, when the last open transaction on
     * the vault closes.
     */
    @Override
    public EntryMutationTransaction beginMutationTransaction(PanelLocation location) throws IOException {
        // The session is looked up first, so a locked vault throws before the counter changes.
        Session session = session(location.asEntry());
        synchronized (this) {
            session.transactions++;
        }
        return new EntryMutationTransaction() {
            private boolean closed;

            @Override
            public void commit() {
            }

            @Override
            public void close() throws IOException {
                // The flag makes a second close do nothing, so the counter drops once per
                // transaction.
                if (!closed) {
                    closed = true;
                    synchronized (TxVaultEntryProvider.this) {
                        session.transactions--;
                    }
                    commitOutsideTransaction(session);
                }
            }
        };
    }

    private void commitOutsideTransaction(Session session) throws IOException {
        // The count is checked under the lock, while the commit itself runs outside it and does
        // not hold up other calls on the provider.
        synchronized (this) {
            if (session.transactions > 0) {
                return;
            }
        }
        session.store.commit();
    }

    private synchronized Session session(EntryRef entry) throws IOException {
        Session session = sessions.get(vaultPath(entry));
        if (session == null) {
            // A location inside a locked vault reaches here, and the message names the vault path.
            throw new IOException(I18n.tr("error.txvault_locked", vaultPath(entry)));
        }
        return session;
    }

    private EntryRef entry(Path vault, String inner) {
        // The marker is "!" between vault path and inner path, which splitIndex later looks for
        // after ".txvault".
        return new EntryRef(this, vault + "!" + inner, null);
    }

    private PanelLocation location(Path vault, String inner) {
        return new PanelLocation(entry(vault, inner), vault + ("/".equals(inner) ? "" : inner));
    }

    /**
     * The vault file is the path up to the first ".txvault!", so inner names may hold "!".
     */
    private static Path vaultPath(EntryRef entry) {
        return Path.of(entry.path().substring(0, splitIndex(entry.path())));
    }

    private static String innerOf(EntryRef entry) {
        // One past the '!' that splitIndex returns, so the inner path starts with its leading '/'.
        return entry.path().substring(splitIndex(entry.path()) + 1);
    }

    private static int splitIndex(String entryPath) {
        String marker = EXTENSION + "!";
        int index = 0;
        // Scans for ".txvault!" in any letter case: in "/tmp/a.txvault!/dir/f.txt" it is found at
        // 6.
        while (index < entryPath.length() && !entryPath.regionMatches(true, index, marker, 0, marker.length())) {
            index++;
        }
        // Points at the '!': 6 + 8 gives 14, so the vault path is "/tmp/a.txvault" and the inner
        // path "/dir/f.txt". With no marker the result lies past the end and the substring calls
        // throw.
        return index + EXTENSION.length();
    }

    private static String childInner(String inner, String name) {
        return ("/".equals(inner) ? "" : inner) + "/" + name;
    }

    private static final class Session {
        private final TxVaultStore store;
        /**
         * Open transactions on this vault; read and written only under the provider's lock.
         */
        private int transactions;

        private Session(TxVaultStore store) {
            this.store = store;
        }
    }
}
