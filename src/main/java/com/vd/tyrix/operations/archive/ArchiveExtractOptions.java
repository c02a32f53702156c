package com.vd.tyrix.operations.archive;

/**
 * How an archive is extracted: password opens an encrypted 7z archive (null when there is none),
 * preserveTimestamps gives the files their stored modified times, and without overwriteExisting
 * an entry whose file already exists fails the extraction.
 */
public record ArchiveExtractOptions(char[] password, boolean preserveTimestamps, boolean overwriteExisting) {
}
