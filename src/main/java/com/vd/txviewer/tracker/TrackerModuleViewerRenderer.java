/*
 * Recognises MOD, S3M and XM tracker modules by detected MIME type or extension and builds a
 * player pane for them. createComponent plays a local file from the source metadata in place when
 * it exists and is supported. Otherwise it stages the stream into a temporary file capped at
 * maxStagedBytes, with a suffix that matches the format. If building the pane fails, a staged copy
 * is deleted here before the error is rethrown.
 */
package com.vd.txviewer.tracker;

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

public final class TrackerModuleViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
  /**
   * 32 MiB, checked against the declared size first and then against the bytes actually copied.
   */
  static final long DEFAULT_MAX_STAGED_BYTES = 32L * 1024L * 1024L;
  private static final Set<String> MODULE_EXTENSIONS = Set.of("mod", "s3m", "xm");
  private static final Set<String> MODULE_TYPES = Set.of("audio/x-mod", "audio/x-s3m", "audio/x-xm");

  private final long maxStagedBytes;

  public TrackerModuleViewerRenderer() {
    this(DEFAULT_MAX_STAGED_BYTES);
  }

  TrackerModuleViewerRenderer(long maxStagedBytes) {
    if (maxStagedBytes <= 0) {
      throw new IllegalArgumentException("maxStagedBytes must be positive");
    }
    this.maxStagedBytes = maxStagedBytes;
  }

  @Override
  public String id() {
    return "tracker-module";
  }

  @Override
  public String displayName() {
    return "Module player";
  }

  @Override
  public int priority() {
    return 90;
  }

  @Override
  public boolean supports(ViewerProbe probe) {
    if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
      return false;
    }
    // Text is rejected unless the probe also sees binary content; the detected type is tried
    // before the extension.
    if (probe.likelyText() && !probe.likelyBinary()) {
      return false;
    }
    String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
    if (MODULE_TYPES.contains(detectedType)) {
      return true;
    }
    return MODULE_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
  }

  @Override
  public JComponent createComponent(ViewerContext context) throws IOException {
    ModuleSource moduleSource = moduleSource(context);
    try {
      return new TxTrackerModuleViewerPane(
          moduleSource.path(),
          moduleSource.temporary(),
          context.settings(),
          context::persistSettings,
          context.playbackNavigation(),
          context.backgroundControl(),
          context.messages());
    } catch (RuntimeException | IOException ex) {
      // Something went wrong before the pane existed, so staging cleanup is on us.
      IOException failure = ex instanceof IOException ioException
          ? ioException
          : new IOException(context.messages().text("txviewer.module.error"), ex);
      if (moduleSource.temporary()) {
        try {
          Files.deleteIfExists(moduleSource.path());
        } catch (IOException deleteFailure) {
          // A delete failure is attached as suppressed, so the original error is the one thrown.
          failure.addSuppressed(deleteFailure);
        }
      }
      throw failure;
    }
  }

  private ModuleSource moduleSource(ViewerContext context) throws IOException {
    // Prefer a local path from the source metadata. Otherwise stage the stream once.
    Path localPath = localPath(context.source().metadata());
    // The probe is checked again here; a local file that is not supported is staged instead of
    // played in place.
    if (localPath != null && Files.isRegularFile(localPath) && supports(context.probe())) {
      // Local real files can be decoded in place.
      return new ModuleSource(localPath, false);
    }
    return new ModuleSource(stageSource(context), true);
  }

  private Path stageSource(ViewerContext context) throws IOException {
    long size = context.source().size().orElse(-1L);
    if (size > maxStagedBytes) {
      throw new IOException(context.messages().text("txviewer.module.too_large"));
    }
    // The suffix lets the staged copy carry a module extension even when the source has none.
    Path path = Files.createTempFile("txviewer-module-", tempSuffix(context.probe()));
    // Set only after a full copy, so any failure (including the size cap) deletes the partial temp
    // file.
    boolean success = false;
    try (InputStream input = context.source().openInput()) {
      copyBounded(input, path, context.messages().text("txviewer.module.too_large"));
      success = true;
      return path;
    } finally {
      if (!success) {
        Files.deleteIfExists(path);
      }
    }
  }

  private void copyBounded(InputStream input, Path path, String tooLargeMessage) throws IOException {
    // The caller owns and closes the input. The count is checked before each write, so at most
    // maxStagedBytes reach the file.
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
   * The extension wins: "XM" gives ".xm". For extension "bin" with type audio/x-s3m the result is
   * ".s3m". Anything else falls back to ".mod".
   */
  private static String tempSuffix(ViewerProbe probe) {
    String extension = probe == null ? "" : probe.extension().toLowerCase(Locale.ROOT);
    if (MODULE_EXTENSIONS.contains(extension)) {
      return "." + extension;
    }
    String detectedType = probe == null ? "" : probe.detectedType().toLowerCase(Locale.ROOT);
    return switch (detectedType) {
      case "audio/x-s3m" -> ".s3m";
      case "audio/x-xm" -> ".xm";
      default -> ".mod";
    };
  }

  /**
   * The result is null when the metadata is missing, blank or unparsable; existence is checked by
   * the caller.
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

  /**
   * temporary tells createComponent whether path is a staged copy it must delete if building the
   * pane fails.
   */
  private record ModuleSource(Path path, boolean temporary) {}
}
