/*
 * Builds a read-only ViewerSource for a FileItem, picking one of three anonymous implementations.
 * Directories become a DIRECTORY source whose metadata holds a child count taken once at creation.
 * Items with a regular local file get a FILE source that can also open at a byte offset.
 * Everything else streams through the entry's provider. Display path, size and child count are
 * captured when the source is built, so later changes to the item are not reflected; only
 * displayName reads the item again on each call.
 */
package com.vd.tyrix.app.viewer;

import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.OptionalLong;

public final class EntryViewerSourceFactory {
    /**
     * A missing item or entry is rejected with a localized IOException before any provider is
     * touched. The directory check runs first, so a directory that also has a local path never
     * gets a file source. Only the size of the child listing is kept.
     */
    public ViewerSource create(FileItem item) throws IOException {
        if (item == null || item.entry() == null) {
            throw new IOException(I18n.tr("error.text_viewer_invalid_source"));
        }
        if (item.directory()) {
            EntryRef entry = item.entry();
            int itemCount = entry.provider().listChildren(entry, true).size();
            return directorySource(item, itemCount);
        }
        Path localPath = item.path();
        // With no link options, Files.isRegularFile follows symbolic links and returns false for a
        // missing path. A stale or absent local path therefore falls through to streaming from the
        // provider.
        if (localPath != null && Files.isRegularFile(localPath)) {
            return seekableFileSource(item, localPath);
        }
        return streamingFileSource(item);
    }

    private static ViewerSource directorySource(FileItem item, int itemCount) {
        EntryRef entry = item.entry();
        String displayPath = entry.provider().displayEntryPath(entry);
        return new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.DIRECTORY;
            }

            @Override
            public String displayName() {
                return item.fileName();
            }

            @Override
            public String displayPath() {
                return displayPath;
            }

            @Override
            public Map<String, String> metadata() {
                return Map.of("itemCount", Integer.toString(itemCount));
            }
        };
    }

    private static ViewerSource seekableFileSource(FileItem item, Path path) {
        EntryRef entry = item.entry();
        String displayPath = entry.provider().displayEntryPath(entry);
        OptionalLong size = sizeOf(item);
        return new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.FILE;
            }

            @Override
            public String displayName() {
                return item.fileName();
            }

            @Override
            public String displayPath() {
                return displayPath;
            }

            @Override
            public OptionalLong size() {
                return size;
            }

            @Override
            public Map<String, String> metadata() {
                return Map.of("localPath", path.toString());
            }

            @Override
            public InputStream openInput() throws IOException {
                return Files.newInputStream(path, StandardOpenOption.READ);
            }

            @Override
            public boolean supportsRangeRead() {
                return true;
            }

            @Override
            public InputStream openInput(long offset) throws IOException {
                // Each call opens its own channel, so readers at different offsets never share a
                // position. A negative offset is clamped to 0; for example openInput(-5) reads
                // from the start. If positioning fails, the channel is closed before rethrowing.
                // On success, closing the returned stream closes the channel.
                SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ);
                try {
                    channel.position(Math.max(0L, offset));
                    return Channels.newInputStream(channel);
                } catch (IOException | RuntimeException e) {
                    channel.close();
                    throw e;
                }
            }
        };
    }

    /**
     * Only whole-stream reading is overridden here, and each openInput call asks the provider for
     * a fresh stream.
     */
    private static ViewerSource streamingFileSource(FileItem item) {
        EntryRef entry = item.entry();
        String displayPath = entry.provider().displayEntryPath(entry);
        OptionalLong size = sizeOf(item);
        return new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.FILE;
            }

            @Override
            public String displayName() {
                return item.fileName();
            }

            @Override
            public String displayPath() {
                return displayPath;
            }

            @Override
            public OptionalLong size() {
                return size;
            }

            @Override
            public InputStream openInput() throws IOException {
                return entry.provider().openInput(entry);
            }
        };
    }

    private static OptionalLong sizeOf(FileItem item) {
        // Any negative sizeBytes becomes an empty OptionalLong, while 0 stays a present size: -1
        // gives empty, 0 gives OptionalLong.of(0).
        return item.sizeBytes() < 0L ? OptionalLong.empty() : OptionalLong.of(item.sizeBytes());
    }
}
