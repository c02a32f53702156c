package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The local file system. Entry paths, display paths and persistence keys are absolute paths.
 */
public final class LocalEntryProvider implements EntryProvider {
    public static final String ID = "local";

    LocalEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    public EntryRef entryForPath(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        return new EntryRef(this, absolute.toString(), absolute);
    }

    public PanelLocation locationForPath(Path path) {
        EntryRef entry = entryForPath(path);
        return new PanelLocation(entry, entry.path());
    }

    /**
     * Reads the entry's attributes; a folder, or a link to one, gets a navigation target.
     */
    public FileItem fileItemForPath(Path path) throws IOException {
        EntryRef entry = entryForPath(path);
        Path absolute = entry.localPath();
        BasicFileAttributes attributes = Files.readAttributes(absolute, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        boolean link = attributes.isSymbolicLink();
        boolean directory = attributes.isDirectory() || link && Files.isDirectory(absolute);
        long size = directory ? -1L : link ? sizeOrZero(absolute) : attributes.size();
        List<String> flags = new ArrayList<>();
        if (link) {
            flags.add("LNK");
        }
        if (absolute.getFileName() != null && Files.isHidden(absolute)) {
            flags.add("HID");
        }
        if (!Files.isWritable(absolute)) {
            flags.add("RO");
        }
        Path name = absolute.getFileName();
        return FileItem.from(
                entry,
                directory ? locationForPath(absolute) : null,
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
        try (Stream<Path> children = Files.list(directory.localPath())) {
            for (Path child : (Iterable<Path>) children::iterator) {
                FileItem item;
                try {
                    item = fileItemForPath(child);
                } catch (IOException ex) {
                    // An entry that vanished or cannot be read while listing is left out.
                    continue;
                }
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
        Path parent = entry.localPath().getParent();
        return parent == null ? null : locationForPath(parent);
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) {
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
            return path.isAbsolute() && Files.isDirectory(path) ? locationForPath(path) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        return entry.path();
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        return Files.newInputStream(entry.localPath());
    }

    private static long sizeOrZero(Path path) {
        try {
            return Files.size(path);
        } catch (IOException ex) {
            return 0L;
        }
    }
}
