/*
 * Sets the last-modified time of selected entries through each entry's own provider, optionally
 * walking folder contents recursively. One TimestampUpdateState per call is shared by the whole
 * walk. It holds the target instant, a set of visited keys that stops repeats, the failures, and
 * the keys of completed items. Every item goes through updateItem. For a folder, updateItem first
 * recurses into the children, then updates the folder itself. Errors on one item are recorded and
 * never stop the remaining items.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Updates last-modified timestamps for files and folders across providers.
 */
public final class TimestampModificationService {
    /**
     * Updates timestamps for the requested source items.
     *
     * @param items entry items to update
     * @param request timestamp update request
     * @return operation result with per-item diagnostics
     */
    public OperationResult modify(List<FileItem> items, TimestampModificationRequest request) {
        // The list is copied, so later changes to the caller's list do not affect the walk.
        List<FileItem> sources = items == null ? List.of() : List.copyOf(items);
        if (sources.isEmpty()) {
            // An empty selection returns before the request is read, so a null request is fine
            // here.
            return OperationResult.completed(OperationType.TIMESTAMP, 0, 0);
        }
        // With a null request every item gets the current time and folders are not entered.
        TimestampModificationRequest effectiveRequest = request == null
                ? new TimestampModificationRequest(Instant.now(), false)
                : request;
        TimestampUpdateState state = new TimestampUpdateState(effectiveRequest.modifiedAt());
        for (FileItem item : sources) {
            updateItem(item, effectiveRequest.includeDirectoryContents(), state);
        }
        return new OperationResult(OperationType.TIMESTAMP,
                state.processedCount,
                0,
                state.affectedItemCount(),
                List.of(),
                state.failures,
                state.completedTargetKeys);
    }

    /**
     * Items are deduplicated by provider plus stable key. An entry chosen twice, or reached both
     * directly and through a parent folder, is updated once.
     */
    private void updateItem(FileItem item, boolean includeDirectoryContents, TimestampUpdateState state) {
        if (item == null || item.entry() == null) {
            state.addFailure(item, I18n.tr("error.invalid_source_generic"), null);
            return;
        }
        EntryRef entry = item.entry();
        if (!state.visited.add(visitKey(entry))) {
            return;
        }
        // Children are updated before the folder itself. If listing the children fails, that
        // failure is recorded and the folder's own timestamp is still attempted, so the same
        // folder can count in both processedCount and failures.
        if (item.directory() && includeDirectoryContents && canEnterDirectory(item)) {
            updateChildren(item, state);
        }
        try {
            updateEntryTimestamp(entry, state.modifiedAt);
            state.processedCount++;
            state.completedTargetKeys.add(item.stableKey());
        } catch (IOException | RuntimeException ex) {
            state.addFailure(item, messageOf(ex), ex);
        }
    }

    private void updateChildren(FileItem directory, TimestampUpdateState state) {
        List<FileItem> children;
        try {
            // Each child is visited with recursion on, whatever the top-level flag was, so once
            // inside a folder the whole subtree is covered.
            children = directory.entry().provider().listChildren(directory.entry(), true);
        } catch (IOException | RuntimeException ex) {
            state.addFailure(directory, I18n.tr("error.timestamp_children_failed", messageOf(ex)), ex);
            return;
        }
        for (FileItem child : children) {
            updateItem(child, true, state);
        }
    }

    private void updateEntryTimestamp(EntryRef entry, Instant modifiedAt) throws IOException {
        // Reads the current attributes and writes them back with only the modified time replaced,
        // so the other attributes are re-applied as they were read.
        EntryAttributes current = entry.provider().readAttributes(entry);
        entry.provider().applyAttributes(entry, current.withModifiedAt(modifiedAt));
    }

    /**
     * A symbolic link on a local path, or an item whose attribute text contains "LNK", still gets
     * its own timestamp but is never descended into. Together with the visited set, this limits
     * the walk.
     */
    private boolean canEnterDirectory(FileItem item) {
        Path path = item.path();
        if (path != null && Files.isSymbolicLink(path)) {
            return false;
        }
        return item.attributes() == null || !item.attributes().contains("LNK");
    }

    private String visitKey(EntryRef entry) {
        // A null provider id becomes empty, giving a key of the form ":" plus the stable key.
        String providerId = entry.providerId() == null ? "" : entry.providerId();
        return providerId + ":" + entry.stableKey();
    }

    /**
     * Builds the failure label. It uses the provider's display path when there is an entry,
     * otherwise the bare file name, and "" for a null item.
     */
    private String labelPath(FileItem item) {
        if (item == null) {
            return "";
        }
        if (item.entry() != null) {
            return item.entry().provider().displayEntryPath(item.entry());
        }
        return item.fileName();
    }

    private static String messageOf(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        // Null or blank exception messages are replaced by the localized unknown-error text, so no
        // failure has an empty message.
        return message == null || message.isBlank() ? I18n.tr("error.unknown_error") : message;
    }

    private final class TimestampUpdateState {
        private final Instant modifiedAt;
        private final Set<String> visited = new LinkedHashSet<>();
        private final List<OperationFailure> failures = new ArrayList<>();
        private final List<String> completedTargetKeys = new ArrayList<>();
        private int processedCount;

        private TimestampUpdateState(Instant modifiedAt) {
            this.modifiedAt = modifiedAt;
        }

        /**
         * Counts both successes and failures, so a folder counted in both is counted twice.
         */
        private int affectedItemCount() {
            return processedCount + failures.size();
        }

        private void addFailure(FileItem item, String message, Throwable throwable) {
            failures.add(OperationFailureClassifier.failure(labelPath(item), message, throwable));
        }
    }
}
