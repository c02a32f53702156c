/*
 * Holds an immutable, ordered list of renderers and picks one renderer per probe. Every renderer
 * is asked whether it supports the probe. Among those that accept, the highest priority wins and
 * earlier registration breaks ties, and the winner is returned with the probe as a
 * ViewerSelection.
 */
package com.vd.txviewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Selects the highest-priority renderer for a {@link ViewerProbe}. */
public final class ViewerRegistry {
    /**
     * Pairs each renderer with its position in the constructor's iteration order and never changes
     * after construction.
     */
    private final List<RegisteredRenderer> renderers;

    public ViewerRegistry(Collection<? extends ViewerRenderer> renderers) {
        if (renderers == null || renderers.isEmpty()) {
            throw new IllegalArgumentException("At least one viewer renderer is required.");
        }
        List<RegisteredRenderer> registered = new ArrayList<>();
        int index = 0;
        for (ViewerRenderer renderer : renderers) {
            // Null entries fail here with NullPointerException instead of surfacing later in
            // select.
            registered.add(new RegisteredRenderer(Objects.requireNonNull(renderer, "renderer"), index++));
        }
        this.renderers = List.copyOf(registered);
    }

    public ViewerSelection select(ViewerProbe probe) {
        Objects.requireNonNull(probe, "probe");
        // Taking min over the negated priority picks the largest priority. With priorities 10 at
        // index 2, 10 at index 5 and 20 at index 7, index 7 wins; without the 20, index 2 would
        // win. min consumes the whole stream, so supports runs on every renderer on each call.
        return renderers.stream()
                .filter(registered -> registered.renderer().supports(probe))
                .min(Comparator.comparingInt((RegisteredRenderer registered) -> -registered.renderer().priority())
                        .thenComparingInt(RegisteredRenderer::registrationIndex))
                .map(registered -> new ViewerSelection(registered.renderer(), probe))
                .orElseThrow(() -> new ViewerException("No viewer renderer supports this source."));
    }

    /**
     * Returns a new unmodifiable list in registration order.
     */
    public List<ViewerRenderer> renderers() {
        return renderers.stream().map(RegisteredRenderer::renderer).toList();
    }

    private record RegisteredRenderer(ViewerRenderer renderer, int registrationIndex) {
    }
}
