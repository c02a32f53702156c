package com.vd.txviewer;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Immutable viewer context; optional parts fall back to defaults when {@code null}.
 *
 * @param source viewed source
 * @param probe probing service
 * @param settings current viewer settings
 * @param messages localized UI text provider
 * @param settingsUpdater callback which persists updated viewer settings
 * @param passwordPrompter optional password prompt
 * @param playbackNavigation optional playback navigation service
 * @param backgroundControl optional background playback integration
 * @param imageEditMode whether image edit mode is enabled
 * @param mutationCallback callback invoked by {@link #notifyMutation()}
 */
public record ViewerContext(
        ViewerSource source,
        ViewerProbe probe,
        ViewerSettings settings,
        ViewerMessages messages,
        Consumer<ViewerSettings> settingsUpdater,
        ViewerPasswordPrompter passwordPrompter,
        ViewerPlaybackNavigation playbackNavigation,
        ViewerBackgroundControl backgroundControl,
        boolean imageEditMode,
        Runnable mutationCallback) {

    /**
     * Each overload adds one argument and passes null for the rest, ending in the canonical
     * constructor, where imageEditMode is false and mutationCallback a no-op.
     */
    public ViewerContext(ViewerSource source, ViewerProbe probe, ViewerSettings settings, ViewerMessages messages) {
        this(source, probe, settings, messages, null);
    }

    public ViewerContext(ViewerSource source, ViewerProbe probe, ViewerSettings settings, ViewerMessages messages,
                         Consumer<ViewerSettings> settingsUpdater) {
        this(source, probe, settings, messages, settingsUpdater, null);
    }

    public ViewerContext(ViewerSource source, ViewerProbe probe, ViewerSettings settings, ViewerMessages messages,
                         Consumer<ViewerSettings> settingsUpdater, ViewerPasswordPrompter passwordPrompter) {
        this(source, probe, settings, messages, settingsUpdater, passwordPrompter, null);
    }

    public ViewerContext(ViewerSource source, ViewerProbe probe, ViewerSettings settings, ViewerMessages messages,
                         Consumer<ViewerSettings> settingsUpdater, ViewerPasswordPrompter passwordPrompter,
                         ViewerPlaybackNavigation playbackNavigation) {
        this(source, probe, settings, messages, settingsUpdater, passwordPrompter, playbackNavigation, null);
    }

    public ViewerContext(ViewerSource source, ViewerProbe probe, ViewerSettings settings, ViewerMessages messages,
                         Consumer<ViewerSettings> settingsUpdater, ViewerPasswordPrompter passwordPrompter,
                         ViewerPlaybackNavigation playbackNavigation, ViewerBackgroundControl backgroundControl) {
        this(source, probe, settings, messages, settingsUpdater, passwordPrompter, playbackNavigation,
                backgroundControl, false, null);
    }

    /**
     * Source and probe are mandatory and throw NullPointerException naming the field; every other
     * null becomes a default or a no-op, so the accessors never return null.
     */
    public ViewerContext {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(probe, "probe");
        settings = settings == null ? ViewerSettings.defaults() : settings;
        messages = messages == null ? ViewerMessages.defaults() : messages;
        // The no-op updater lets persistSettings be called whether or not the application persists
        // anything.
        settingsUpdater = settingsUpdater == null ? ignored -> {
            // Persistence is optional.
        } : settingsUpdater;
        passwordPrompter = passwordPrompter == null ? ViewerPasswordPrompter.REJECTING : passwordPrompter;
        playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        mutationCallback = mutationCallback == null ? () -> {
            // Mutation notification is optional.
        } : mutationCallback;
    }

    public void persistSettings(ViewerSettings updatedSettings) {
        // A null update is persisted as the default settings, so the updater never receives null.
        settingsUpdater.accept(updatedSettings == null ? ViewerSettings.defaults() : updatedSettings);
    }

    /**
     * Asks the configured password prompter for a password.
     *
     * @param displayName document name, or {@code null} when unknown
     * @param retryMessage text shown after a failed attempt, or {@code null}
     * @return password, or {@code null} when none is provided
     */
    public char[] promptForPassword(String displayName, String retryMessage) {
        // Passes this context's messages so the prompter can localize its dialog; with the
        // REJECTING fallback the result is always null.
        return passwordPrompter.promptForPassword(displayName, retryMessage, messages);
    }

    /** Runs the mutation callback. */
    public void notifyMutation() {
        mutationCallback.run();
    }
}
