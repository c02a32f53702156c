/*
 * Tests the zip entry provider by reaching an archive through the local provider's listing of a
 * temporary folder. The first test then walks one archive through listing, reading, display paths,
 * parent links, persistence keys, writing and deleting. The second test checks that a file without
 * zip structure fails on listing.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vd.tyrix.model.FileItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipEntryProviderTest {
    @TempDir
    Path root;

    @Test
    void aZipOpensFromItsFolderListsReadsWritesAndLeadsBack() throws IOException {
        Path archive = root.resolve("pack.jar");
        // The ".jar" name still opens as an archive here, because navigation comes from the listed
        // item rather than from the extension.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("docs/"));
            zip.putNextEntry(new ZipEntry("docs/readme.txt"));
            zip.write("hello".getBytes(StandardCharsets.UTF_8));
            // This entry has no bytes, so only its name matters for the listing.
            zip.putNextEntry(new ZipEntry("top.txt"));
        }
        // The temporary folder holds only the archive, so the first listed item is that archive.
        FileItem archiveItem = EntryProviders.local().list(EntryProviders.local().locationForPath(root), true).get(0);
        PanelLocation top = archiveItem.navigationTarget();
        assertEquals(archive.toString(), top.displayPath());
        List<FileItem> items = top.provider().list(top, true);
        // Names are sorted so the check does not depend on the order the provider returns.
        assertEquals(List.of("docs", "top.txt"), items.stream().map(FileItem::name).sorted().toList());

        // "docs" is the only directory at the archive's top level.
        PanelLocation docs = items.stream().filter(FileItem::directory).findFirst().orElseThrow().navigationTarget();
        FileItem readme = docs.provider().list(docs, true).get(0);
        try (InputStream input = readme.entry().provider().openInput(readme.entry())) {
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), input.readAllBytes());
        }
        // Entry paths are shown as the archive path joined with the path inside it.
        assertEquals(archive + "/docs/readme.txt", readme.entry().provider().displayEntryPath(readme.entry()));
        assertEquals(top, docs.provider().parentOf(docs));
        // The archive's top level leads back to the folder that holds the archive.
        assertEquals(EntryProviders.local().locationForPath(root), top.provider().parentOf(top));

        String key = docs.provider().persistenceKey(docs);
        assertEquals(docs, docs.provider().locationForPersistenceKey(key));
        // A key naming an archive that does not exist yields null, not an exception.
        assertNull(docs.provider().locationForPersistenceKey("zip:" + root.resolve("none.zip") + "!/"));

        docs.provider().writeFile(docs, "new.txt", new ByteArrayInputStream(new byte[] {1, 2}));
        docs.provider().delete(readme.entry());
        // After the write and the delete, "new.txt" is the only entry left in "docs".
        assertEquals(List.of("new.txt"), docs.provider().list(docs, true).stream().map(FileItem::name).toList());
    }

    @Test
    void aDamagedArchiveFailsToListWithAnIOException() throws IOException {
        Path archive = Files.writeString(root.resolve("broken.zip"), "not a zip at all");
        PanelLocation top = EntryProviders.zip().rootLocation(archive);
        assertThrows(IOException.class, () -> top.provider().list(top, true));
    }
}
