/*
 * Locks unlocked containers in three steps. It moves panel tabs that sit inside a sensitive
 * session out to an enclosing location under another provider. It then forgets every sensitive
 * session held by EntryProviders. Finally it reports one of two status messages. Both panel hosts
 * are fetched lazily from their suppliers and either may be null. The exit location is found by
 * climbing parent links until the provider id changes.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ContainerSessionController {
    // Upper bound on how far up the parent chain an exit location is searched.
    private static final int MAX_PARENT_STEPS = 256;

    private final Supplier<PanelHost> leftHostSupplier;
    private final Supplier<PanelHost> rightHostSupplier;
    private final Consumer<String> statusSink;

    public ContainerSessionController(Supplier<PanelHost> leftHostSupplier,
                                      Supplier<PanelHost> rightHostSupplier,
                                      Consumer<String> statusSink) {
        this.leftHostSupplier = leftHostSupplier == null ? () -> null : leftHostSupplier;
        this.rightHostSupplier = rightHostSupplier == null ? () -> null : rightHostSupplier;
        this.statusSink = statusSink == null ? ignored -> {} : statusSink;
    }

    public void lockUnlockedContainers() {
        int openBefore = EntryProviders.sensitiveSessionCount();
        // Non-short-circuit | so the right host is still processed when the left one already moved
        // tabs.
        boolean movedPanels = fallbackUnlockedContainerTabs(leftHostSupplier.get())
                | fallbackUnlockedContainerTabs(rightHostSupplier.get());
        int closed = EntryProviders.forgetSensitiveSessions();
        // "Nothing to lock" is reported only if all three counts are empty. For example,
        // openBefore 0, closed 0 and movedPanels true still reports that containers were locked.
        if (openBefore <= 0 && closed <= 0 && !movedPanels) {
            statusSink.accept(I18n.tr("status.no_unlocked_containers"));
        } else {
            statusSink.accept(I18n.tr("status.unlocked_containers_locked"));
        }
    }

    private static boolean fallbackUnlockedContainerTabs(PanelHost host) {
        return host != null
                && host.fallbackTabs(EntryProviders::hasSensitiveSession, ContainerSessionController::containerExitLocation);
    }

    /**
     * For a location in provider A whose parents are A, A, then B, this returns the first B
     * parent. It returns null when the chain ends, a parent lookup fails, or MAX_PARENT_STEPS
     * steps pass without a provider change.
     */
    private static PanelLocation containerExitLocation(PanelLocation location) {
        PanelLocation current = location;
        for (int step = 0; step < MAX_PARENT_STEPS && current != null; step++) {
            PanelLocation parent = parentOf(current);
            if (parent == null) {
                return null;
            }
            if (!Objects.equals(parent.providerId(), current.providerId())) {
                return parent;
            }
            current = parent;
        }
        return null;
    }

    /**
     * Lookup failures count as having no parent.
     */
    private static PanelLocation parentOf(PanelLocation location) {
        try {
            return location == null ? null : location.provider().parentOf(location);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
