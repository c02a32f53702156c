/*
 * Packs a small tree with ArchiveService in every ArchiveFormat, extracts it again, and checks
 * contents and timestamps, then checks how encryption and passwords are handled. Each test builds
 * its input under a JUnit temporary directory, calls createArchive with an ArchiveCreateOptions
 * record, then extractArchive with an ArchiveExtractOptions record, and reads the results from
 * disk. The second test shows that AES256 is rejected for ZIP with no file left behind, while an
 * encrypted 7z archive refuses both a wrong password and none at all.
 */
package com.vd.tyrix.operations.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ArchiveServiceTest {
    /**
     * Set on a.txt before packing so the test can check that extraction restores it; the assertion
     * compares whole seconds only.
     */
    private static final FileTime MODIFIED = FileTime.from(Instant.parse("2020-02-03T04:05:06Z"));

    @TempDir
    Path root;

    /**
     * JUnit makes a new test instance per method, so each test gets its own service and temporary
     * root.
     */
    private final ArchiveService service = new ArchiveService();

    /**
     * Runs once per ArchiveFormat constant. Only SEVEN_Z gets a password and AES256; every other
     * format packs with ArchiveEncryption.NONE, since the second test shows encryption outside 7z
     * fails.
     */
    @ParameterizedTest
    @EnumSource(ArchiveFormat.class)
    void eachFormatExtractsWhatItPacked(ArchiveFormat format) throws IOException {
        Path folder = Files.createDirectories(root.resolve("in/folder/sub"));
        Files.writeString(folder.resolve("x.txt"), "inner");
        // A dangling symbolic link inside the packed folder; the test only requires that packing
        // and extracting succeed with it present.
        Files.createSymbolicLink(folder.resolve("gone"), root.resolve("missing"));
        Path file = Files.writeString(root.resolve("in/a.txt"), "alpha");
        Files.setLastModifiedTime(file, MODIFIED);
        char[] password = format == ArchiveFormat.SEVEN_Z ? "pw".toCharArray() : null;
        // Ending the name with format.defaultExtension() gives each parameterized run its own
        // archive file.
        Path archive = root.resolve("packed" + format.defaultExtension());
        // One plain file and one folder as sources; the assertions below find them at the output
        // root as a.txt and folder/sub/x.txt, so entries are named relative to each source's
        // parent.
        service.createArchive(archive, List.of(file, root.resolve("in/folder")), new ArchiveCreateOptions(format,
                ArchiveCompressionMethod.LZMA2, ArchiveCompressionLevel.FAST,
                password == null ? ArchiveEncryption.NONE : ArchiveEncryption.AES256, password, true, null), null);

        Path out = Files.createDirectories(root.resolve("out"));
        service.extractArchive(archive, ArchiveSelection.allEntries(), out, new ArchiveExtractOptions(password, true, false), null);

        assertEquals("alpha", Files.readString(out.resolve("a.txt")));
        // Both sides are divided by 1000 before comparing, so for example 1000999 ms and 1000000
        // ms both count as second 1000 and sub-second loss does not fail the test.
        assertEquals(MODIFIED.toMillis() / 1000, Files.getLastModifiedTime(out.resolve("a.txt")).toMillis() / 1000);
        assertEquals("inner", Files.readString(out.resolve("folder/sub/x.txt")));
    }

    /**
     * A failed ZIP create must throw IOException and leave no partial a.zip, while the same
     * password with 7z succeeds; extraction with "wrong" and with a null password must both throw.
     */
    @Test
    void encryptionIsRefusedOutside7zAndA7zNeedsItsPassword() throws IOException {
        Path file = Files.writeString(root.resolve("a.txt"), "alpha");
        char[] password = "pw".toCharArray();
        assertThrows(IOException.class, () -> service.createArchive(root.resolve("a.zip"), List.of(file),
                new ArchiveCreateOptions(ArchiveFormat.ZIP, ArchiveCompressionMethod.DEFLATE,
                        ArchiveCompressionLevel.NORMAL, ArchiveEncryption.AES256, password, true, null), null));
        assertFalse(Files.exists(root.resolve("a.zip")));
        Path archive = root.resolve("a.7z");
        service.createArchive(archive, List.of(file), new ArchiveCreateOptions(ArchiveFormat.SEVEN_Z,
                ArchiveCompressionMethod.LZMA2, ArchiveCompressionLevel.NORMAL, ArchiveEncryption.AES256, password, true, null), null);
        Path out = Files.createDirectories(root.resolve("out"));
        assertThrows(IOException.class, () -> service.extractArchive(archive, ArchiveSelection.allEntries(), out,
                new ArchiveExtractOptions("wrong".toCharArray(), true, false), null));
        assertThrows(IOException.class, () -> service.extractArchive(archive, ArchiveSelection.allEntries(), out,
                new ArchiveExtractOptions(null, true, false), null));
    }
}
