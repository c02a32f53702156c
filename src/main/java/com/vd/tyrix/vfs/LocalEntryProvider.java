/*
 * Serves the local disk to panels through the EntryProvider contract. entryForPath and
 * locationForPath turn any Path into a normalized absolute entry or location, and operations then
 * read the Path back from localPath. Listing runs through listChildren, which builds each row with
 * fileItemForPath. That method also gives folders, linked folders, vault files and zip-family
 * archives the location a panel opens on them. Writes, deletes, renames and attribute changes go
 * straight to java.nio.file, and trash actions go through java.awt.Desktop when the platform
 * offers them.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveSupport;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.AccessDeniedException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The local file system. Entry paths, display paths and persistence keys are absolute paths.
 */
public final class LocalEntryProvider implements EntryProvider {
    public static final String ID = "local";

    /**
     * Package-private; EntryProviders holds the instance the program uses.
     */
    LocalEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    public EntryRef entryForPath(Path path) {
        // Relative paths resolve against the working directory and normalize drops "." and ".."
        // parts; "a/../b.txt" in /home/u becomes /home/u/b.txt.
        Path absolute = path.toAbsolutePath().normalize();
        return new EntryRef(this, absolute.toString(), absolute);
    }

    public PanelLocation locationForPath(Path path) {
        EntryRef entry = entryForPath(path);
        return new PanelLocation(entry, entry.path());
    }

    /**
     * Reads the entry's attributes. A folder, or a link to one, leads to its own location, and a
     * file with a zip-family or .txvault name to the archive's or vault's top level.
     */
    public FileItem fileItemForPath(Path path) throws IOException {
        EntryRef entry = entryForPath(path);
        Path absolute = entry.localPath();
        // NOFOLLOW_LINKS reads the link itself, which is the only way isSymbolicLink can be true;
        // the target is checked separately below.
        BasicFileAttributes attributes = Files.readAttributes(absolute, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        boolean link = attributes.isSymbolicLink();
        // && binds tighter than ||, so a link counts as a folder only when its target is one; a
        // broken link is treated as a file.
        boolean directory = attributes.isDirectory() || link && Files.isDirectory(absolute);
        if (directory && link) {
            // A linked folder is keyed by the folder it leads to, so walks that skip folders they
            // have seen end at a link that loops back.
            entry = new EntryRef(this, absolute.toRealPath().toString(), absolute);
        }
        // Folders get -1. Files.size follows a link to its target, and a broken link yields 0
        // instead of failing the whole item.
        long size = directory ? -1L : link ? sizeOrZero(absolute) : attributes.size();
        List<String> flags = new ArrayList<>();
        if (link) {
            flags.add("LNK");
        }
        // A root such as "/" has no file name and is not checked for hidden.
        if (absolute.getFileName() != null && Files.isHidden(absolute)) {
            flags.add("HID");
        }
        // Files.isWritable follows links, so a link reports its target's writability.
        if (!Files.isWritable(absolute)) {
            flags.add("RO");
        }
        Path name = absolute.getFileName();
        // Folders are checked first, then vault files, then archives; any other file gets no
        // location.
        return FileItem.from(
                entry,
                directory ? locationForPath(absolute)
                        : TxVaultEntryProvider.isVaultFile(absolute) ? EntryProviders.txVault().rootLocation(absolute)
                        : ArchiveSupport.isSupportedArchive(absolute) ? EntryProviders.zip().rootLocation(absolute) : null,
                name == null ? absolute.toString() : name.toString(),
                size,
                Instant.ofEpochMilli(attributes.lastModifiedTime().toMillis()),
                String.join(" ", flags),
                directory
        );
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException {
        return listChildren(location.asEntry(), includeHidden);
    }

    @Override
    public List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException {
        List<FileItem> items = new ArrayList<>();
        // try-with-resources closes the directory handle the stream holds open.
        try (Stream<Path> children = Files.list(directory.localPath())) {
            // A plain loop over the iterator, instead of forEach, lets the checked IOException
            // from fileItemForPath be caught per child.
            for (Path child : (Iterable<Path>) children::iterator) {
                FileItem item;
                try {
                    item = fileItemForPath(child);
                } catch (IOException ex) {
                    // An entry that vanished or cannot be read while listing is left out.
                    continue;
                }
                // The flags are a space-joined string such as "LNK HID", so hidden entries are
                // matched by substring.
                if (includeHidden || !item.attributes().contains("HID")) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        return parentOf(location.asEntry());
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        // getParent is null at a root, which gives the null the interface asks for there.
        Path parent = entry.localPath().getParent();
        return parent == null ? null : locationForPath(parent);
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) {
        // Files.isDirectory follows links, so a link to a folder opens, while a missing path gives
        // null.
        return Files.isDirectory(entry.localPath()) ? locationForPath(entry.localPath()) : null;
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        return location.displayPath();
    }

    @Override
    public PanelLocation locationForPersistenceKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        try {
            Path path = Path.of(key);
            // Relative keys and folders that no longer exist give null, and Path.of throws
            // InvalidPathException, a RuntimeException, on malformed text, which the catch turns
            // into null too.
            return path.isAbsolute() && Files.isDirectory(path) ? locationForPath(path) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        return entry.localPath().toString();
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        return Files.newInputStream(entry.localPath());
    }

    @Override
    public boolean supports(PanelLocation location, EntryCapability capability) {
        Path path = location.localPath();
        return switch (capability) {
            // The switch has no default, so adding an EntryCapability constant fails to compile
            // until it is handled here. Only the location's own folder is checked.
            case MUTATE, DELETE, EDIT_ATTRIBUTES -> Files.isWritable(path);
            case MOVE_TO_TRASH -> Files.isWritable(path) && trashAvailable();
            case RESTORE_FROM_TRASH -> false;
        };
    }

    @Override
    public void validateExport(EntryRef entry) throws IOException {
        Path path = entry.localPath();
        // A broken link still exists here, but isReadable follows it and fails, so it raises
        // AccessDeniedException.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(path.toString());
        }
        if (!Files.isReadable(path)) {
            throw new AccessDeniedException(path.toString());
        }
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String name) {
        Path child = directory.localPath().resolve(name);
        // A broken link counts as an existing child, so it is reported rather than silently
        // written over.
        return Files.exists(child, LinkOption.NOFOLLOW_LINKS) ? entryForPath(child) : null;
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation parent, String name) {
        // The folder is not checked for existence; the location may name one not yet created.
        return locationForPath(parent.localPath().resolve(name));
    }

    @Override
    public void createDirectory(PanelLocation parent, String name) throws IOException {
        // Fails when the entry already exists or the parent is missing.
        Files.createDirectory(parent.localPath().resolve(name));
    }

    @Override
    public void writeFile(PanelLocation directory, String name, InputStream input) throws IOException {
        Path target = directory.localPath().resolve(name);
        try {
            // With REPLACE_EXISTING an existing file is deleted before copying, so after a failure
            // the old file is gone as well as the partial one.
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(target);
            throw ex;
        }
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        // A non-empty folder makes Files.delete throw, in line with deleteHandlesDescendants
        // keeping its default of false.
        Files.delete(entry.localPath());
    }

    /**
     * Fails when an entry of the new name exists.
     */
    @Override
    public void rename(EntryRef entry, String newName) throws IOException {
        // resolveSibling resolves the new name against the entry's parent, so a plain name keeps
        // it in the same folder.
        Files.move(entry.localPath(), entry.localPath().resolveSibling(newName));
    }

    @Override
    public boolean canMoveToTrash(EntryRef entry) {
        return trashAvailable();
    }

    @Override
    public void moveToTrash(EntryRef entry) throws IOException {
        // The short-circuit calls getDesktop only when trash is available, and a false result from
        // Desktop becomes the same IOException.
        if (!trashAvailable() || !Desktop.getDesktop().moveToTrash(entry.localPath().toFile())) {
            throw new IOException(I18n.tr("error.trash_not_supported"));
        }
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        Path path = entry.localPath();
        Instant modifiedAt = Files.getLastModifiedTime(path).toInstant();
        // READ_ONLY is the only toggle this provider reports.
        return new EntryAttributes(Files.isWritable(path) ? Set.of() : Set.of(EntryAttributes.READ_ONLY), modifiedAt);
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
        Path path = entry.localPath();
        // A null time leaves the modified time as it is.
        if (attributes.modifiedAt() != null) {
            Files.setLastModifiedTime(path, FileTime.from(attributes.modifiedAt()));
        }
        boolean readOnly = attributes.toggles() != null && attributes.toggles().contains(EntryAttributes.READ_ONLY);
        // Changed only when the wanted state differs: READ_ONLY on a writable file makes it
        // read-only, and no READ_ONLY, including null toggles, on a read-only file makes it
        // writable.
        if (readOnly == Files.isWritable(path)) {
            path.toFile().setWritable(!readOnly);
        }
    }

    private static boolean trashAvailable() {
        // Both checks are needed: Desktop may be missing entirely, as in headless runs, or lack
        // the trash action.
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
    }

    private static long sizeOrZero(Path path) {
        try {
            return Files.size(path);
        } catch (IOException ex) {
            return 0L;
        }
    }
}
