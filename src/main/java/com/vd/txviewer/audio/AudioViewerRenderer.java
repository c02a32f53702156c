/*
 * Provides an audio-player viewer for file sources that look like audio by MIME type or by
 * extension. To build a viewer, it first resolves a playable path. A local file with a known audio
 * extension is played in place. Anything else is copied into a temporary file capped at
 * maxStagedBytes. The path and its temporary flag then go to TxAudioViewerPane along with the
 * context's settings, navigation, background control and messages. If building the pane throws, a
 * staged copy is deleted and the failure is rethrown as an IOException.
 */
package com.vd.txviewer.audio;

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

public final class AudioViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    static final long DEFAULT_MAX_STAGED_BYTES = 256L * 1024L * 1024L;

    private final long maxStagedBytes;

    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "aif",
            "aiff",
            "m4a",
            "m4b",
            "mp3",
            "wav"
    );

    private static final Set<String> AUDIO_TYPES = Set.of(
            "audio/aiff",
            "audio/mp4",
            "audio/mpeg",
            "audio/wav",
            "audio/x-aiff",
            "audio/x-m4a",
            "audio/x-wav"
    );

    public AudioViewerRenderer() {
        this(DEFAULT_MAX_STAGED_BYTES);
    }

    AudioViewerRenderer(long maxStagedBytes) {
        // With a cap of zero or less, copyBounded would reject any source that yields even one
        // byte.
        if (maxStagedBytes <= 0) {
            throw new IllegalArgumentException("maxStagedBytes must be positive");
        }
        this.maxStagedBytes = maxStagedBytes;
    }

    @Override
    public String id() {
        return "audio";
    }

    @Override
    public String displayName() {
        return "Audio player";
    }

    @Override
    public int priority() {
        return 88;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Only file sources qualify. A probe that reads as text and not as binary is refused
        // before the extension is checked, so a text file named notes.mp3 is not accepted.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        if (probe.likelyText() && !probe.likelyBinary()) {
            return false;
        }
        // The detected type is tried first and the extension second, both lower-cased, so
        // "Track.MP3" matches "mp3".
        String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
        if (AUDIO_TYPES.contains(detectedType)) {
            return true;
        }

        return AUDIO_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // Staging failures, such as an oversized or unreadable source, escape here as their own
        // IOException, and no temporary file is left to delete.
        AudioMediaSource mediaSource = mediaSource(context);
        try {
            return new TxAudioViewerPane(
                    mediaSource.path(),
                    mediaSource.temporary(),
                    context.settings(),
                    context::persistSettings,
                    context.playbackNavigation(),
                    context.backgroundControl(),
                    context.messages()
            );
        } catch (RuntimeException ex) {
            // Only RuntimeExceptions from the pane constructor are wrapped. A staged copy is
            // removed because no pane was created to receive it. A failed delete is attached as
            // suppressed so the original cause stays primary.
            IOException failure = new IOException(context.messages().text("txviewer.audio.error"), ex);
            if (mediaSource.temporary()) {
                try {
                    Files.deleteIfExists(mediaSource.path());
                } catch (IOException deleteFailure) {
                    failure.addSuppressed(deleteFailure);
                }
            }
            throw failure;
        }
    }

    private AudioMediaSource mediaSource(ViewerContext context) throws IOException {
        Path localPath = localPath(context.source().metadata());
        // Only the extension is checked here, not the detected type. A local data.bin typed
        // audio/mpeg is therefore staged to a temporary copy ending in ".mp3" rather than played
        // in place.
        if (localPath != null
                && Files.isRegularFile(localPath)
                && AUDIO_EXTENSIONS.contains(context.probe().extension().toLowerCase(Locale.ROOT))) {
            return new AudioMediaSource(localPath, false);
        }
        return new AudioMediaSource(stageSource(context), true);
    }

    private Path stageSource(ViewerContext context) throws IOException {
        // The declared size allows early rejection before a file is created. Because the size may
        // be absent, copyBounded enforces the same cap during the copy.
        if (context.source().size().isPresent() && context.source().size().getAsLong() > maxStagedBytes) {
            throw new IOException(context.messages().text("txviewer.audio.too_large"));
        }
        Path path = Files.createTempFile("txviewer-audio-", tempSuffix(context.probe()));
        // Any exception from opening or copying leaves success false, and the finally block
        // deletes the partial file. On success the file is kept and its path is returned.
        boolean success = false;
        try (InputStream input = context.source().openInput()) {
            copyBounded(input, path, context.messages().text("txviewer.audio.too_large"));
            success = true;
            return path;
        } finally {
            if (!success) {
                Files.deleteIfExists(path);
            }
        }
    }

    private void copyBounded(InputStream input, Path path, String tooLargeMessage) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                // The count is checked before each write. A source of exactly maxStagedBytes is
                // copied, while one byte more throws and the chunk that crosses the cap is never
                // written.
                if (copied > maxStagedBytes) {
                    throw new IOException(tooLargeMessage);
                }
                output.write(buffer, 0, read);
            }
        }
    }

    private static String tempSuffix(ViewerProbe probe) {
        // A null probe becomes the empty string, which matches neither set and falls through to
        // ".audio". For example, extension "bin" with type "audio/x-m4a" gives ".m4a".
        String safeExtension = probe == null ? "" : probe.extension().toLowerCase(Locale.ROOT);
        if (AUDIO_EXTENSIONS.contains(safeExtension)) {
            return "." + safeExtension;
        }
        String detectedType = probe == null ? "" : probe.detectedType().toLowerCase(Locale.ROOT);
        return switch (detectedType) {
            case "audio/aiff", "audio/x-aiff" -> ".aiff";
            case "audio/mp4", "audio/x-m4a" -> ".m4a";
            case "audio/mpeg" -> ".mp3";
            case "audio/wav", "audio/x-wav" -> ".wav";
            default -> ".audio";
        };
    }

    private static Path localPath(Map<String, String> metadata) {
        // A missing, blank or unparsable localPath yields null, which makes mediaSource stage a
        // copy.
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

    private record AudioMediaSource(Path path, boolean temporary) {
    }
}
