/*
 * Turns provider capability checks into sets of operation capabilities, both for a panel location
 * and for a single selected item. It also offers require-methods that turn a missing capability
 * into an IOException with a translated message. Location checks ask the provider through
 * supports(location, ...), while item checks ask it through canExport, canMoveToTrash and
 * canRestoreFromTrash on the item's entry. The boolean helpers and require-methods rebuild the set
 * on each call, so they keep no state and reflect whatever the provider reports at that moment.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProvider;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Resource-level operation capability discovery.
 */
public final class OperationCapabilityMatrix {
    private OperationCapabilityMatrix() {
    }

    /**
     * A null location or provider yields an empty set; the result is an unmodifiable copy either
     * way.
     */
    public static Set<OperationCapability> forLocation(PanelLocation location) {
        EnumSet<OperationCapability> capabilities = EnumSet.noneOf(OperationCapability.class);
        if (location == null || location.provider() == null) {
            return Set.copyOf(capabilities);
        }
        // A single MUTATE capability grants two operation capabilities: the location may receive
        // transfers and may also serve as a move source.
        if (location.provider().supports(location, EntryCapability.MUTATE)) {
            capabilities.add(OperationCapability.TRANSFER_TARGET);
            capabilities.add(OperationCapability.MOVE_SOURCE);
        }
        if (location.provider().supports(location, EntryCapability.DELETE)) {
            capabilities.add(OperationCapability.DELETE_SOURCE);
        }
        if (location.provider().supports(location, EntryCapability.MOVE_TO_TRASH)) {
            capabilities.add(OperationCapability.MOVE_TO_TRASH);
        }
        if (location.provider().supports(location, EntryCapability.RESTORE_FROM_TRASH)) {
            capabilities.add(OperationCapability.RESTORE_FROM_TRASH);
        }
        return Set.copyOf(capabilities);
    }

    /**
     * An item with no entry or no provider gets an empty set, so every capability check on it
     * fails.
     */
    public static Set<OperationCapability> forSource(FileItem source) {
        EnumSet<OperationCapability> capabilities = EnumSet.noneOf(OperationCapability.class);
        EntryRef entry = entryOf(source);
        if (entry == null || entry.provider() == null) {
            return Set.copyOf(capabilities);
        }
        EntryProvider provider = entry.provider();
        if (provider.canExport(entry)) {
            capabilities.add(OperationCapability.COPY_SOURCE);
        }
        if (provider.canMoveToTrash(entry)) {
            capabilities.add(OperationCapability.MOVE_TO_TRASH);
        }
        if (provider.canRestoreFromTrash(entry)) {
            capabilities.add(OperationCapability.RESTORE_FROM_TRASH);
        }
        return Set.copyOf(capabilities);
    }

    /**
     * False for a null capability; otherwise a membership test on a freshly built set.
     */
    public static boolean locationSupports(PanelLocation location, OperationCapability capability) {
        return capability != null
                && forLocation(location).contains(capability);
    }

    public static boolean sourceSupports(FileItem source, OperationCapability capability) {
        return capability != null
                && forSource(source).contains(capability);
    }

    /**
     * An empty or null list gives false rather than the vacuous true that allMatch would return,
     * and one unsupported item makes the whole selection fail.
     */
    public static boolean canMoveAllToTrash(List<FileItem> sources) {
        return sources != null && !sources.isEmpty()
                && sources.stream().allMatch(source -> sourceSupports(source, OperationCapability.MOVE_TO_TRASH));
    }

    public static boolean canRestoreAllFromTrash(List<FileItem> sources) {
        return sources != null && !sources.isEmpty()
                && sources.stream().allMatch(source -> sourceSupports(source, OperationCapability.RESTORE_FROM_TRASH));
    }

    public static void requireSelection(List<FileItem> sources) throws IOException {
        if (sources == null || sources.isEmpty()) {
            throw new IOException(I18n.tr("error.no_selection"));
        }
    }

    /**
     * A null destination and a read-only one raise different messages.
     */
    public static void requireTransferTarget(PanelLocation destination) throws IOException {
        if (destination == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        if (!locationSupports(destination, OperationCapability.TRANSFER_TARGET)) {
            throw new IOException(I18n.tr("error.read_only_location"));
        }
    }

    /**
     * The invalid-source message takes an item-name argument, given empty here.
     */
    public static void requireMoveSource(PanelLocation sourceLocation) throws IOException {
        if (sourceLocation == null) {
            throw new IOException(I18n.tr("error.invalid_source", ""));
        }
        if (!locationSupports(sourceLocation, OperationCapability.MOVE_SOURCE)) {
            throw new IOException(I18n.tr("error.read_only_location"));
        }
    }

    public static void requireDeleteLocation(PanelLocation sourceLocation) throws IOException {
        if (sourceLocation == null) {
            throw new IOException(I18n.tr("error.invalid_source", ""));
        }
        if (!locationSupports(sourceLocation, OperationCapability.DELETE_SOURCE)) {
            throw new IOException(I18n.tr("error.read_only_location"));
        }
    }

    /**
     * Checks each item in order and stops at the first failure. A null item, or one without an
     * entry or provider, raises an error that names the item, or uses an empty name for null.
     * Otherwise any IOException from the provider's validateExport propagates.
     */
    public static void requireCopySources(List<FileItem> sources) throws IOException {
        requireSelection(sources);
        for (FileItem source : sources) {
            EntryRef entry = entryOf(source);
            if (entry == null || entry.provider() == null) {
                throw new IOException(I18n.tr("error.invalid_source", source == null ? "" : source.fileName()));
            }
            entry.provider().validateExport(entry);
        }
    }

    /**
     * Unlike requireCopySources, a failing item raises one generic message without its name.
     */
    public static void requireRestoreSources(List<FileItem> sources) throws IOException {
        requireSelection(sources);
        for (FileItem source : sources) {
            if (!sourceSupports(source, OperationCapability.RESTORE_FROM_TRASH)) {
                throw new IOException(I18n.tr("error.trash_restore_not_supported"));
            }
        }
    }

    /**
     * Null-tolerant accessor shared by forSource and requireCopySources.
     */
    private static EntryRef entryOf(FileItem source) {
        return source == null ? null : source.entry();
    }
}
