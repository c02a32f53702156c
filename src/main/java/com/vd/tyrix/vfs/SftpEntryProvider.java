/*
 * Keeps signed-in JSch sessions in a map keyed by the authority text of an entry path, and splits
 * every entry path into that key and a remote path before any request. Most operations go through
 * request, which locks the connection and runs one SFTP call on its shared channel, then maps
 * SftpException codes to NoSuchFileException, AccessDeniedException or a plain IOException.
 * Reading and writing file contents opens a separate channel that the method or stream disconnects
 * itself. connect must have succeeded for an authority before other methods can reach it; until
 * then they throw ProviderUnavailableException, or return null for persistence keys.
 */
package com.vd.tyrix.vfs;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.SftpConnectionSpec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Folders on SFTP hosts, through JSch. An entry path is its display path,
 * "sftp://user@host:port/dir/f.txt": the part before the remote path names the connection, which
 * connect opens and keeps while the program runs. Short requests share one SFTP channel per
 * connection; each stream and each remote shell get a channel of their own.
 */
public final class SftpEntryProvider implements EntryProvider {
    public static final String ID = "sftp";
    private static final String SCHEME = ID + "://";
    /**
     * Used both for signing in the session and for connecting each SFTP channel.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    SftpEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    /**
     * Opens and signs in a connection, replacing one to the same user, host and port. A refused
     * password throws SftpAuthenticationException; a host that refuses or does not answer throws
     * SftpConnectionTimeoutException.
     */
    public void connect(SftpConnectionSpec spec) throws IOException {
        Session session;
        try {
            // getSession only builds the session object; the host is not contacted until
            // session.connect below.
            session = new JSch().getSession(spec.user(), spec.host(), spec.port());
        } catch (JSchException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        session.setPassword(spec.password());
        // There is no list of known hosts to check a host key against.
        session.setConfig("StrictHostKeyChecking", "no");
        // Limits sign-in to the password set above.
        session.setConfig("PreferredAuthentications", "password");
        try {
            session.connect(CONNECT_TIMEOUT_MILLIS);
        } catch (JSchException ex) {
            // A message starting with "Auth" is taken as refused credentials; every other failure,
            // including a refused or unreachable host, becomes the timeout type. String.valueOf
            // turns a null message into "null" so the check cannot throw.
            IOException failure = String.valueOf(ex.getMessage()).startsWith("Auth")
                    ? new SftpAuthenticationException(ex.getMessage())
                    : new SftpConnectionTimeoutException(ex.getMessage());
            failure.initCause(ex);
            throw failure;
        }
        try {
            // The shared channel's working folder right after sign-in is read once here and kept
            // as the connection's home.
            ChannelSftp channel = openSftp(session);
            // A second connect to the same authority replaces the map entry.
            connections.put(spec.authority(), new Connection(session, channel, channel.pwd()));
        } catch (IOException | SftpException ex) {
            // The session is already signed in, so it is closed here rather than left open without
            // a stored connection.
            session.disconnect();
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * The remote home folder of a connection that connect opened, or null when there is none.
     */
    public PanelLocation homeLocation(SftpConnectionSpec spec) {
        Connection connection = connections.get(spec.authority());
        return connection == null ? null : location(spec.authority(), connection.home());
    }

    /**
     * The path on the host, such as "/dir/f.txt".
     */
    public String remotePath(EntryRef entry) {
        return entry.path().substring(entry.path().indexOf('/', SCHEME.length()));
    }

    /**
     * A shell channel over the location's connection, not yet connected.
     */
    public ChannelShell shellChannel(PanelLocation location) throws IOException {
        try {
            // The channel is returned unconnected; the caller connects and closes it, and it does
            // not take the lock that guards the shared channel.
            return (ChannelShell) connection(location.asEntry()).session().openChannel("shell");
        } catch (JSchException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException {
        return listChildren(location.asEntry(), includeHidden);
    }

    /**
     * A link shows as what it points to; a broken one as a file.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException {
        String authority = authorityOf(directory);
        return request(directory, (channel, path) -> {
            List<FileItem> items = new ArrayList<>();
            for (ChannelSftp.LsEntry child : channel.ls(path)) {
                String name = child.getFilename();
                // "." and ".." are never listed; other dot-names only when includeHidden is set.
                if (".".equals(name) || "..".equals(name) || !includeHidden && name.startsWith(".")) {
                    continue;
                }
                String childPath = childPath(path, name);
                SftpATTRS attributes = child.getAttrs();
                // ls gives a link's own attributes; stat follows the link, so a link to a folder
                // lists as a folder with the target's time.
                boolean link = attributes.isLink();
                if (link) {
                    try {
                        attributes = channel.stat(childPath);
                    } catch (SftpException ex) {
                        // A broken link stays as it was listed.
                    }
                }
                boolean folder = attributes.isDir();
                // Folders get size -1 and a location to open; the modified time comes from SFTP's
                // whole seconds since the epoch.
                items.add(FileItem.from(entry(authority, childPath), folder ? location(authority, childPath) : null,
                        name, folder ? -1L : attributes.getSize(), Instant.ofEpochSecond(attributes.getMTime()),
                        link ? "LNK" : "", folder));
            }
            return items;
        });
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        return parentOf(location.asEntry());
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        String path = remotePath(entry);
        int slash = path.lastIndexOf('/');
        // "/dir/f.txt" has its last '/' at 4 and gives "/dir"; "/dir" has it at 0 and gives "/";
        // "/" itself has no parent.
        return "/".equals(path) ? null : location(authorityOf(entry), slash <= 0 ? "/" : path.substring(0, slash));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        // stat follows links, so a link to a folder opens as that folder; a missing entry throws
        // NoSuchFileException through request instead of returning null.
        boolean folder = request(entry, (channel, path) -> channel.stat(path).isDir());
        return folder ? location(authorityOf(entry), remotePath(entry)) : null;
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        return location.asEntry().path();
    }

    /**
     * Opens only through a connection that is open now, since the password is not saved.
     */
    @Override
    public PanelLocation locationForPersistenceKey(String key) {
        // The '/' after the scheme is checked first because authorityOf and remotePath throw
        // without it.
        if (key == null || !key.startsWith(SCHEME) || key.indexOf('/', SCHEME.length()) < 0) {
            return null;
        }
        try {
            return locationForEntry(new EntryRef(this, key, null));
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        return entry.path();
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        // Each stream gets its own channel, so a long read does not hold the shared channel's
        // lock.
        ChannelSftp channel = openSftp(connection(entry).session());
        try {
            return new FilterInputStream(channel.get(remotePath(entry))) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // In finally, so the channel is disconnected even when closing the remote
                        // stream throws.
                        channel.disconnect();
                    }
                }
            };
        } catch (SftpException ex) {
            channel.disconnect();
            throw failure(ex, entry.path());
        }
    }

    @Override
    public boolean canReuseLocationHandle(PanelLocation location) {
        Connection connection = connections.get(authorityOf(location.asEntry()));
        // A connection that was opened but has since dropped counts as not reusable.
        return connection != null && connection.session().isConnected();
    }

    @Override
    public boolean supports(PanelLocation location, EntryCapability capability) {
        // The switch lists every constant with no default, so adding an EntryCapability constant
        // stops this from compiling until it is handled here.
        return switch (capability) {
            case MUTATE, DELETE, EDIT_ATTRIBUTES -> true;
            case MOVE_TO_TRASH, RESTORE_FROM_TRASH -> false;
        };
    }

    @Override
    public void validateExport(EntryRef entry) throws IOException {
        // Only the exception matters: stat throws when the entry is missing or unreadable, and its
        // result is dropped.
        request(entry, (channel, path) -> channel.stat(path));
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String name) throws IOException {
        EntryRef child = childEntry(directory, name);
        try {
            // lstat rather than stat, so a broken link still counts as an existing child; only
            // NoSuchFileException gives null, other failures propagate.
            request(child, (channel, path) -> channel.lstat(path));
            return child;
        } catch (NoSuchFileException ex) {
            return null;
        }
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation parent, String name) {
        return location(authorityOf(parent.asEntry()), remotePath(childEntry(parent, name)));
    }

    @Override
    public void createDirectory(PanelLocation parent, String name) throws IOException {
        request(childEntry(parent, name), (channel, path) -> {
            channel.mkdir(path);
            return null;
        });
    }

    @Override
    public void writeFile(PanelLocation directory, String name, InputStream input) throws IOException {
        EntryRef target = childEntry(directory, name);
        String path = remotePath(target);
        // Uploads use their own channel so the shared one stays free for short requests during a
        // long copy.
        ChannelSftp channel = openSftp(connection(target).session());
        // OVERWRITE replaces an existing file of that name.
        try (OutputStream output = channel.put(path, ChannelSftp.OVERWRITE)) {
            input.transferTo(output);
        } catch (SftpException ex) {
            // Failures reported by put are mapped like other requests; only failures after the
            // stream opened reach the removal below.
            throw failure(ex, target.path());
        } catch (IOException | RuntimeException ex) {
            try {
                // A copy that fails midway removes the partly written file, then the first
                // exception is rethrown unchanged.
                channel.rm(path);
            } catch (SftpException ignored) {
                // Nothing was left to remove.
            }
            throw ex;
        } finally {
            channel.disconnect();
        }
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        request(entry, (channel, path) -> {
            // lstat does not follow links, so a link to a folder is removed with rm as a link, not
            // with rmdir on its target.
            if (channel.lstat(path).isDir()) {
                channel.rmdir(path);
            } else {
                channel.rm(path);
            }
            return null;
        });
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        // Only the modified time is read; the flags set stays empty.
        int modified = request(entry, (channel, path) -> channel.stat(path).getMTime());
        return new EntryAttributes(Set.of(), Instant.ofEpochSecond(modified));
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
        if (attributes.modifiedAt() != null) {
            request(entry, (channel, path) -> {
                // setMtime takes int seconds, so the epoch seconds are cast; a null time skips the
                // request entirely.
                channel.setMtime(path, (int) attributes.modifiedAt().getEpochSecond());
                return null;
            });
        }
    }

    /**
     * Runs a short request on the connection's shared channel, one at a time.
     */
    private <T> T request(EntryRef entry, SftpRequest<T> request) throws IOException {
        Connection connection = connection(entry);
        // The shared channel serves one request at a time, so requests on one connection wait for
        // each other on its record.
        synchronized (connection) {
            try {
                return request.run(connection.channel(), remotePath(entry));
            } catch (SftpException ex) {
                throw failure(ex, entry.path());
            }
        }
    }

    private Connection connection(EntryRef entry) throws IOException {
        Connection connection = connections.get(authorityOf(entry));
        // A connection dropped since connect counts the same as one never opened.
        if (connection == null || !connection.session().isConnected()) {
            throw new ProviderUnavailableException(I18n.tr("error.sftp_not_connected"));
        }
        return connection;
    }

    private static ChannelSftp openSftp(Session session) throws IOException {
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            // The channel gets the same timeout as the session sign-in.
            channel.connect(CONNECT_TIMEOUT_MILLIS);
            return channel;
        } catch (JSchException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static IOException failure(SftpException ex, String path) {
        // Only the two codes shown get their own exception types; every other code becomes a plain
        // IOException carrying the entry path.
        IOException failure = switch (ex.id) {
            case ChannelSftp.SSH_FX_NO_SUCH_FILE -> new NoSuchFileException(path);
            case ChannelSftp.SSH_FX_PERMISSION_DENIED -> new AccessDeniedException(path);
            default -> new IOException(path + ": " + ex.getMessage());
        };
        failure.initCause(ex);
        return failure;
    }

    private EntryRef childEntry(PanelLocation directory, String name) {
        return entry(authorityOf(directory.asEntry()), childPath(remotePath(directory.asEntry()), name));
    }

    private EntryRef entry(String authority, String path) {
        return new EntryRef(this, SCHEME + authority + path, null);
    }

    private PanelLocation location(String authority, String path) {
        EntryRef entry = entry(authority, path);
        return new PanelLocation(entry, entry.path());
    }

    private static String authorityOf(EntryRef entry) {
        return entry.path().substring(SCHEME.length(), entry.path().indexOf('/', SCHEME.length()));
    }

    private static String childPath(String directory, String name) {
        // "/" and "a" give "/a"; "/dir" and "a" give "/dir/a", so the root never yields a double
        // slash.
        return ("/".equals(directory) ? "" : directory) + "/" + name;
    }

    @FunctionalInterface
    private interface SftpRequest<T> {
        T run(ChannelSftp channel, String path) throws SftpException;
    }

    /**
     * channel is the shared one used by request; home is the working folder read at connect.
     */
    private record Connection(Session session, ChannelSftp channel, String home) {
    }
}
