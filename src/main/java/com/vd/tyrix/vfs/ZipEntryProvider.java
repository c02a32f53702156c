/*
 * Opens each archive as a JDK zip FileSystem shared by a reference count: acquire opens it on
 * first use or reuses the open one and counts a user, release uncounts it and closes it at zero.
 * Every operation brackets its work with acquire and release, through withArchive, a read session,
 * an input stream that releases on close, or a mutation transaction that releases on close. While
 * any of these holds the archive, further work reuses the same FileSystem, so changes collect in
 * it until the last release closes it. Entry paths split at the last '!' into the archive file and
 * the inner path.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The entries of a zip archive on the local disk, through the JDK's zip file system. An entry path
 * is the archive path, "!" and the inner path ("/tmp/a.zip!/dir/f.txt"); a location shows as the
 * archive path followed by the inner path ("/tmp/a.zip/dir"). The archive stays open while any read
 * session, stream or transaction uses it, and its changes are written when the last one ends.
 */
public final class ZipEntryProvider implements EntryProvider {
    public static final String ID = "zip";
    /**
     * Persistence keys are this prefix plus the entry path, which locationForPersistenceKey strips
     * again.
     */
    private static final String KEY_PREFIX = ID + ":";

    /**
     * Keyed by archive path as given; rootLocation normalizes it so one archive maps to one key.
     * Only the synchronized acquire and release touch the map.
     */
    private final Map<Path, OpenArchive> openArchives = new HashMap<>();

    ZipEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    public PanelLocation rootLocation(Path archive) {
        return location(archive.toAbsolutePath().normalize(), "/");
    }

    /**
     * The archive an entry of this provider lies in, or null for other entries.
     */
    public Path archivePath(EntryRef entry) {
        // The archive text is everything before the last '!' of the entry path.
        return entry == null || entry.provider() != this ? null : Path.of(archiveText(entry.path()));
    }

    public Path archivePath(PanelLocation location) {
        return location == null ? null : archivePath(location.asEntry());
    }

    /**
     * Archives lie on the local disk, so no connection stands behind them.
     */
    public String connectionId(EntryRef entry) {
        return null;
    }

    /**
     * Keeps the anchor's archive open while the action runs; sessions may nest.
     */
    public <T> T withReadSession(EntryRef anchor, ReadSessionAction<T> action) throws IOException {
        Path archive = archivePath(anchor);
        // Acquiring here makes every withArchive call inside the action reuse the same open
        // FileSystem instead of opening and closing the archive each time.
        acquire(archive);
        try {
            return action.call();
        } finally {
            release(archive);
        }
    }

    /**
     * Adds a staged file or folder tree to the archive as the named child of the folder; files
     * replace entries of the same name and folders merge.
     */
    public void importStagedPath(PanelLocation directory, String targetName, Path staged) throws IOException {
        withArchive(directory, fs -> {
            // Resolved inside the zip file system, so the target lies in the archive, not on disk.
            Path target = fs.getPath(innerOf(directory), targetName);
            try (Stream<Path> tree = Files.walk(staged)) {
                // Files.walk gives a folder before its contents, so each parent exists before its
                // children are created or copied.
                for (Path source : (Iterable<Path>) tree::iterator) {
                    // The staged root relativizes to an empty path and maps to target itself:
                    // staged "/s/pkg" under folder "/dir" named "pkg2" puts "/s/pkg/a.txt" at
                    // "/dir/pkg2/a.txt", and a single staged file becomes target.
                    Path destination = target.resolve(staged.relativize(source).toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(destination);
                    } else {
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return null;
        });
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException {
        return listChildren(location.asEntry(), includeHidden);
    }

    /**
     * includeHidden is not used; every child in the archive folder is listed.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException {
        Path archive = archivePath(directory);
        return withArchive(archive, fs -> {
            List<FileItem> items = new ArrayList<>();
            try (Stream<Path> children = Files.list(fs.getPath(innerOf(directory.path())))) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    items.add(fileItem(archive, child));
                }
            }
            return items;
        });
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        String inner = innerOf(location);
        if ("/".equals(inner)) {
            // The local provider takes over above the archive; an archive with no parent folder
            // gives null.
            Path folder = archivePath(location).getParent();
            return folder == null ? null : EntryProviders.local().locationForPath(folder);
        }
        return location(archivePath(location), parentInner(inner));
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        String inner = innerOf(entry.path());
        // The root reuses the location overload so both overloads end at the same local folder.
        return "/".equals(inner) ? parentOf(location(archivePath(entry), inner)) : location(archivePath(entry), parentInner(inner));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        String inner = innerOf(entry.path());
        // A missing path gives false and so a null result, not an exception.
        boolean directory = withArchive(archivePath(entry), fs -> Files.isDirectory(fs.getPath(inner)));
        return directory ? location(archivePath(entry), inner) : null;
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        return KEY_PREFIX + location.asEntry().path();
    }

    @Override
    public PanelLocation locationForPersistenceKey(String key) {
        // A key without '!' cannot be split into archive and inner path and is rejected before
        // parsing.
        if (key == null || !key.startsWith(KEY_PREFIX) || !key.contains("!")) {
            return null;
        }
        String path = key.substring(KEY_PREFIX.length());
        try {
            PanelLocation location = location(Path.of(archiveText(path)), innerOf(path));
            // Only a path that still names a folder in the archive is restored; a file, a missing
            // archive or any opening failure gives null.
            return locationForEntry(location.asEntry()) == null ? null : location;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        String inner = innerOf(entry.path());
        // "/tmp/a.zip!/dir" shows as "/tmp/a.zip/dir"; the root shows as the archive path alone.
        return archiveText(entry.path()) + ("/".equals(inner) ? "" : inner);
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        Path archive = archivePath(entry);
        // The user counted here stays until the returned stream closes, so the archive is not
        // closed under an open read.
        FileSystem fs = acquire(archive);
        try {
            return new FilterInputStream(Files.newInputStream(fs.getPath(innerOf(entry.path())))) {
                private boolean closed;

                @Override
                public void close() throws IOException {
                    // The flag stops a second close from releasing again, which would drop the
                    // count below its real users.
                    if (!closed) {
                        closed = true;
                        try {
                            super.close();
                        } finally {
                            release(archive);
                        }
                    }
                }
            };
        } catch (IOException | RuntimeException ex) {
            // Releases the user counted above when the stream could not be opened.
            release(archive);
            throw ex;
        }
    }

    @Override
    public boolean canReuseLocationHandle(PanelLocation location) {
        // Only checks the archive file still exists as a regular file; it does not open it.
        return Files.isRegularFile(archivePath(location));
    }

    @Override
    public boolean supports(PanelLocation location, EntryCapability capability) {
        return switch (capability) {
            // All three depend on the archive file on disk being writable.
            case MUTATE, DELETE, EDIT_ATTRIBUTES -> Files.isWritable(archivePath(location));
            case MOVE_TO_TRASH, RESTORE_FROM_TRASH -> false;
        };
    }

    @Override
    public void validateExport(EntryRef entry) throws IOException {
        String inner = innerOf(entry.path());
        if (!withArchive(archivePath(entry), fs -> Files.exists(fs.getPath(inner)))) {
            throw new NoSuchFileException(displayEntryPath(entry));
        }
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String name) throws IOException {
        String inner = childInner(innerOf(directory), name);
        // Null when nothing exists at that inner path; the child may be a file or a folder.
        return withArchive(directory, fs -> Files.exists(fs.getPath(inner)) ? entry(archivePath(directory), inner) : null);
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation parent, String name) {
        return location(archivePath(parent), childInner(innerOf(parent), name));
    }

    @Override
    public void createDirectory(PanelLocation parent, String name) throws IOException {
        // Files.createDirectory fails when the name already exists or the parent folder is
        // missing.
        withArchive(parent, fs -> Files.createDirectory(fs.getPath(childInner(innerOf(parent), name))));
    }

    @Override
    public void writeFile(PanelLocation directory, String name, InputStream input) throws IOException {
        withArchive(directory, fs -> {
            Path target = fs.getPath(childInner(innerOf(directory), name));
            try {
                // REPLACE_EXISTING overwrites an entry of the same name.
                return Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ex) {
                // A failed copy deletes the partly written entry before the exception is rethrown.
                Files.deleteIfExists(target);
                throw ex;
            }
        });
    }

    /**
     * A folder goes with everything in it.
     */
    @Override
    public void delete(EntryRef entry) throws IOException {
        String inner = innerOf(entry.path());
        withArchive(archivePath(entry), fs -> {
            try (Stream<Path> tree = Files.walk(fs.getPath(inner))) {
                // Reverse path order puts "/d/a" before "/d", so each folder is empty by the time
                // it is deleted; a file walks as just itself.
                for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
            return null;
        });
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        String inner = innerOf(entry.path());
        FileTime modified = withArchive(archivePath(entry), fs -> Files.getLastModifiedTime(fs.getPath(inner)));
        // Only the modified time is reported; the flags set stays empty.
        return new EntryAttributes(Set.of(), modified.toInstant());
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
        String inner = innerOf(entry.path());
        if (attributes.modifiedAt() != null) {
            // A null modified time changes nothing and leaves the archive unopened.
            withArchive(archivePath(entry), fs -> Files.setLastModifiedTime(fs.getPath(inner), FileTime.from(attributes.modifiedAt())));
        }
    }

    /**
     * Keeps the archive open until the transaction closes, so that a whole transfer rewrites it
     * once.
     */
    @Override
    public EntryMutationTransaction beginMutationTransaction(PanelLocation location) throws IOException {
        Path archive = archivePath(location);
        // The user counted here keeps the FileSystem open, so each write in the transfer reuses
        // it.
        acquire(archive);
        return new EntryMutationTransaction() {
            private boolean closed;

            @Override
            public void commit() {
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    release(archive);
                }
            }
        };
    }

    private FileItem fileItem(Path archive, Path child) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(child, BasicFileAttributes.class);
        // Folder paths listed by the zip file system may end in '/', which is cut off unless the
        // path is the root: "/dir/" becomes "/dir" and its name "dir".
        String inner = child.toString().endsWith("/") && child.toString().length() > 1
                ? child.toString().substring(0, child.toString().length() - 1)
                : child.toString();
        boolean directory = attributes.isDirectory();
        return FileItem.from(
                entry(archive, inner),
                directory ? location(archive, inner) : null,
                inner.substring(inner.lastIndexOf('/') + 1),
                directory ? -1L : attributes.size(),
                attributes.lastModifiedTime().toInstant(),
                "",
                directory
        );
    }

    private <T> T withArchive(PanelLocation location, ArchiveAction<T> action) throws IOException {
        return withArchive(archivePath(location), action);
    }

    private <T> T withArchive(Path archive, ArchiveAction<T> action) throws IOException {
        FileSystem fs = acquire(archive);
        try {
            return action.apply(fs);
        } finally {
            release(archive);
        }
    }

    /**
     * A second user of an open archive gets the same FileSystem; the check and the count change
     * share one lock so two callers cannot open it twice.
     */
    private synchronized FileSystem acquire(Path archive) throws IOException {
        OpenArchive open = openArchives.get(archive);
        if (open == null) {
            try {
                open = new OpenArchive(FileSystems.newFileSystem(archive, Map.of()));
            } catch (ProviderNotFoundException ex) {
                // Raised when no file system provider accepts the file, such as one that is not a
                // zip archive, and rethrown as an IOException so callers see one failure type.
                throw new IOException(ex.getMessage(), ex);
            }
            openArchives.put(archive, open);
        }
        open.users++;
        return open.fileSystem;
    }

    private synchronized void release(Path archive) throws IOException {
        OpenArchive open = openArchives.get(archive);
        // An archive not in the map is ignored; closing happens under the lock, so an acquire
        // waits for the close to finish instead of getting a closing FileSystem.
        if (open != null && --open.users == 0) {
            openArchives.remove(archive);
            open.fileSystem.close();
        }
    }

    private EntryRef entry(Path archive, String inner) {
        return new EntryRef(this, archive + "!" + inner, null);
    }

    private PanelLocation location(Path archive, String inner) {
        return new PanelLocation(entry(archive, inner), archive + ("/".equals(inner) ? "" : inner));
    }

    private static String archiveText(String entryPath) {
        // Splits at the last '!', so "/tmp/a.zip!/dir/f.txt" gives "/tmp/a.zip".
        return entryPath.substring(0, entryPath.lastIndexOf('!'));
    }

    private static String innerOf(String entryPath) {
        // The rest after the last '!', such as "/dir/f.txt", with its leading '/'.
        return entryPath.substring(entryPath.lastIndexOf('!') + 1);
    }

    private static String innerOf(PanelLocation location) {
        return innerOf(location.asEntry().path());
    }

    private static String parentInner(String inner) {
        int slash = inner.lastIndexOf('/');
        // "/dir/f.txt" gives "/dir"; "/dir" has its last '/' at 0 and gives "/".
        return slash <= 0 ? "/" : inner.substring(0, slash);
    }

    private static String childInner(String inner, String name) {
        // "/" and "a" give "/a"; "/dir" and "a" give "/dir/a", so the root never yields a double
        // slash.
        return ("/".equals(inner) ? "" : inner) + "/" + name;
    }

    /**
     * Work done while a read session keeps the archive open.
     */
    @FunctionalInterface
    public interface ReadSessionAction<T> {
        T call() throws IOException;
    }

    @FunctionalInterface
    private interface ArchiveAction<T> {
        T apply(FileSystem fileSystem) throws IOException;
    }

    private static final class OpenArchive {
        private final FileSystem fileSystem;
        /**
         * Count of current holders; read and changed only inside acquire and release.
         */
        private int users;

        private OpenArchive(FileSystem fileSystem) {
            this.fileSystem = fileSystem;
        }
    }
}
