/*
 * Decides whether a probed file source is MIDI and builds a player pane that reads it from a
 * filesystem path. If the source metadata names an existing regular file and the probe still
 * matches, that file is used directly. Otherwise the stream is copied into a temporary file capped
 * at maxStagedBytes. The temporary flag in MidiSource tells createComponent whether the path is a
 * staged copy it may delete when building the pane fails.
 */
package com.vd.txviewer.midi;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Registers the bundled MIDI player for supported MIDI sources.
 */
public final class MidiViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {

    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes, computed in long arithmetic.
     */
    static final long DEFAULT_MAX_STAGED_BYTES = 32L * 1024L * 1024L;
    /**
     * Matched after lowercasing in both supports and tempSuffix, so "MID" also qualifies.
     */
    private static final Set<String> MIDI_EXTENSIONS = Set.of("mid", "midi");
    /**
     * Any one of these lowercased detected types is enough for supports to accept, whatever the
     * extension.
     */
    private static final Set<String> MIDI_TYPES = Set.of(
            "audio/mid",
            "audio/midi",
            "audio/x-mid",
            "audio/x-midi");

    private final long maxStagedBytes;

    /**
     * Creates the MIDI renderer with the default bounded staging size.
     */
    public MidiViewerRenderer() {
        this(DEFAULT_MAX_STAGED_BYTES);
    }

    /**
     * Package-private so a different cap can be set. Zero or negative caps are rejected; with a
     * cap of 0, copyBounded would fail on the first byte read.
     */
    MidiViewerRenderer(long maxStagedBytes) {
        if (maxStagedBytes <= 0L) {
            throw new IllegalArgumentException("maxStagedBytes must be positive");
        }
        this.maxStagedBytes = maxStagedBytes;
    }

    /**
     * Returns the stable renderer id.
     */
    @Override
    public String id() {
        return "midi";
    }

    /**
     * Returns the default display name.
     */
    @Override
    public String displayName() {
        return "MIDI player";
    }

    /**
     * Returns a lightweight type-specific priority.
     */
    @Override
    public int priority() {
        return 89;
    }

    /**
     * Supports non-text files identified as MIDI by detected type or extension.
     */
    @Override
    public boolean supports(ViewerProbe probe) {
        // Only file sources qualify, and a null probe is simply unsupported.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        // Content flagged as text and not binary is refused even with a .mid extension. A probe
        // flagged both text and binary goes on to the type checks.
        if (probe.likelyText() && !probe.likelyBinary()) {
            return false;
        }
        // The detected type is tried first, so a MIDI file with a misleading extension is still
        // accepted, e.g. "Audio/MIDI" lowercases to "audio/midi".
        String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
        if (MIDI_TYPES.contains(detectedType)) {
            return true;
        }
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        return MIDI_EXTENSIONS.contains(extension);
    }

    /**
     * Creates the MIDI player component and owns any temporary source file it had to stage.
     */
    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // Resolved outside the try, so staging failures are not handled here; stageSource removes
        // its own partial file.
        MidiSource midiSource = midiSource(context);
        try {
            return new TxMidiViewerPane(
                    midiSource.path(),
                    midiSource.temporary(),
                    context.settings(),
                    context::persistSettings,
                    context.playbackNavigation(),
                    context.backgroundControl(),
                    context.messages());
        } catch (RuntimeException | IOException ex) {
            // IOExceptions propagate unchanged. Runtime failures are wrapped with the localized
            // MIDI error text and keep the original as the cause.
            IOException failure = ex instanceof IOException ioException
                    ? ioException
                    : new IOException(context.messages().text("txviewer.midi.error"), ex);
            // Only a staged copy is deleted, so a local file from metadata is left alone. A failed
            // delete is attached as suppressed, so the original failure is still the one thrown.
            if (midiSource.temporary()) {
                try {
                    Files.deleteIfExists(midiSource.path());
                } catch (IOException deleteFailure) {
                    failure.addSuppressed(deleteFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Any other case falls back to staging the stream, including missing, unparseable or
     * non-regular paths and a probe that no longer passes supports.
     */
    private MidiSource midiSource(ViewerContext context) throws IOException {
        Path localPath = localPath(context.source().metadata());
        if (localPath != null && Files.isRegularFile(localPath) && supports(context.probe())) {
            return new MidiSource(localPath, false);
        }
        return new MidiSource(stageSource(context), true);
    }

    private Path stageSource(ViewerContext context) throws IOException {
        // A known size is rejected before any temp file exists, e.g. a declared 40 MiB source
        // against the 32 MiB default. Unknown sizes are caught during the copy.
        if (context.source().size().isPresent() && context.source().size().getAsLong() > maxStagedBytes) {
            throw new IOException(context.messages().text("txviewer.midi.too_large"));
        }
        Path path = Files.createTempFile("txviewer-midi-", tempSuffix(context.probe()));
        // Unless the copy completes, finally deletes the temp file, so a too-large or failed read
        // leaves no partial file.
        boolean success = false;
        try (InputStream input = context.source().openInput()) {
            copyBounded(input, path, context.messages().text("txviewer.midi.too_large"));
            success = true;
            return path;
        } finally {
            if (!success) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Checks the running total before writing each chunk. With the default cap, exactly 33,554,432
     * bytes copy and one more byte fails.
     */
    private void copyBounded(InputStream input, Path path, String tooLargeMessage) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            byte[] buffer = new byte[32 * 1024];
            long copied = 0L;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                if (copied > maxStagedBytes) {
                    throw new IOException(tooLargeMessage);
                }
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Keeps a MIDI extension and otherwise uses ".mid", e.g. "MIDI" gives ".midi" and "bin" or a
     * null probe gives ".mid".
     */
    private static String tempSuffix(ViewerProbe probe) {
        String extension = probe == null ? "" : probe.extension().toLowerCase(Locale.ROOT);
        return MIDI_EXTENSIONS.contains(extension) ? "." + extension : ".mid";
    }

    /**
     * Reads the "localPath" entry. Missing, blank or invalid values yield null, which makes the
     * caller stage instead.
     */
    private static Path localPath(Map<String, String> metadata) {
        String value = metadata == null ? null : metadata.get("localPath");
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    private record MidiSource(Path path, boolean temporary) {
    }
}
