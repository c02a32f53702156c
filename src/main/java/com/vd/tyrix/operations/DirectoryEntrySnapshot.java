/*
 * Immutable record of one scanned directory entry: its relative path, type, size, modification
 * time and backing item, plus scan error text that is empty when the entry was read normally.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.time.Instant;
import java.util.Objects;

/**
     * Snapshot of a directory entry, with an optional scan error.
     */
    public record DirectoryEntrySnapshot(String relativePath, boolean directory, long sizeBytes, Instant modifiedAt,
                                  FileItem item, String scanError) {
        public DirectoryEntrySnapshot(String relativePath, boolean directory, long sizeBytes, Instant modifiedAt,
                               FileItem item) {
            // Entries built without an error get an empty scan error, so inaccessible() reports
            // false.
            this(relativePath, directory, sizeBytes, modifiedAt, item, "");
        }

        /**
         * A null path or error becomes empty text and a null time becomes the epoch; only a null
         * item is rejected.
         */
        public DirectoryEntrySnapshot {
            relativePath = relativePath == null ? "" : relativePath;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
            scanError = scanError == null ? "" : scanError;
            Objects.requireNonNull(item, "item");
        }

        public boolean inaccessible() {
            return !scanError.isBlank();
        }

        /**
         * Returns a copy; passing null or blank text gives a copy that is no longer inaccessible.
         */
        public DirectoryEntrySnapshot withScanError(String scanError) {
            return new DirectoryEntrySnapshot(relativePath, directory, sizeBytes, modifiedAt, item, scanError);
        }
    }
