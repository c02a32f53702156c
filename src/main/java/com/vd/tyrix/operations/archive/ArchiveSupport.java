package com.vd.tyrix.operations.archive;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Descriptors for archive formats supported by ordinary archive operations.
 */
public final class ArchiveSupport {
    private static final List<String> SUPPORTED_EXTENSIONS = List.of(
            ".zip",
            ".jar",
            ".war",
            ".ear",
            ".apk",
            ".ipa",
            ".xpi",
            ".vsix",
            ".nupkg",
            ".whl",
            ".aab"
    );

    // Utility class: prevent accidental instantiation.
    private ArchiveSupport() {
    }
    /**
     * Returns immutable supported extensions in detection order.
     *
     * @return supported archive extensions
     */
    public static List<String> supportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }
    /**
     * Tests whether a path has a supported archive extension.
     *
     * @param path path to inspect
     * @return {@code true} when the filename ends with a supported extension
     */
    public static boolean isSupportedArchive(Path path) {
        // A root path such as "/" has no file name, so the whole path string is tested instead.
        return path != null && isSupportedArchiveName(path.getFileName() == null ? path.toString() : path.getFileName().toString());
    }
    /**
     * Tests whether a filename has a supported archive extension.
     *
     * @param fileName filename to inspect
     * @return {@code true} when the filename ends with a supported extension
     */
    public static boolean isSupportedArchiveName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        String lowerCase = fileName.toLowerCase(Locale.ROOT);
        // The match is a case-insensitive suffix test, so "Report.ZIP" qualifies. Locale.ROOT
        // keeps lowercasing independent of the default locale.
        return SUPPORTED_EXTENSIONS.stream().anyMatch(lowerCase::endsWith);
    }
    /**
     * Adds the default extension for the format when the filename does not already match the format.
     *
     * @param path output path
     * @param format desired container format, ZIP when {@code null}
     * @return path carrying a compatible extension
     */
    public static Path ensureExtension(Path path, ArchiveFormat format) {
        if (path == null) {
            return null;
        }
        ArchiveFormat safeFormat = format == null ? ArchiveFormat.ZIP : format;
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (safeFormat.matchesFileName(fileName)) {
            return path;
        }
        // The extension is appended, not substituted, so an existing extension stays: "notes.txt"
        // becomes "notes.txt" followed by the format's default extension.
        return path.resolveSibling(fileName + safeFormat.defaultExtension());
    }
    /**
     * Normalizes an archive entry path.
     *
     * @param entryName raw entry path
     * @return slash-separated archive entry path without leading or trailing slashes
     */
    public static String normalizeArchiveEntryName(String entryName) {
        if (entryName == null || entryName.isBlank()) {
            return "";
        }
        // Separators are unified before trimming, and only then are slashes stripped. For example,
        // " /dir\\sub/ " becomes "dir/sub".
        String normalized = entryName.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
