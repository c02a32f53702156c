/*
 * Builds a table preview of an SQLite database file, either from content whose first bytes carry
 * the SQLite header or, failing that, from a non-text file with a matching extension.
 * createComponent first looks for a readable local file, then picks a temporary file name and
 * copies the database into a fresh temporary directory. For a local file it also copies any
 * "-wal", "-shm" and "-journal" companions. It loads a preview of at most maxRows rows per table
 * from that copy and always deletes the copy, its companions and the directory afterwards. Each
 * copy is capped at maxBytes.
 */
package com.vd.txviewer.sqlite;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

public final class SqliteViewerRenderer implements ViewerRenderer {
  /**
   * 512 MiB; the cap applies to the declared source size and separately to each file copied
   * (database and each sidecar).
   */
  static final long DEFAULT_MAX_BYTES = 512L * 1024L * 1024L;
  static final int DEFAULT_MAX_ROWS = 200;
  /**
   * Shared by copySidecars and deleteTemporaryDatabase, so every companion file that is copied is
   * also removed.
   */
  private static final String[] SQLITE_SIDECAR_SUFFIXES = { "-wal", "-shm", "-journal" };

  private final long maxBytes;
  private final int maxRows;

  public SqliteViewerRenderer() {
    this(DEFAULT_MAX_BYTES, DEFAULT_MAX_ROWS);
  }

  /**
   * Both limits must be positive; maxRows is passed to the preview loader and to the pane.
   */
  SqliteViewerRenderer(long maxBytes, int maxRows) {
    if (maxBytes <= 0) {
      throw new IllegalArgumentException("maxBytes must be positive");
    }
    if (maxRows <= 0) {
      throw new IllegalArgumentException("maxRows must be positive");
    }
    this.maxBytes = maxBytes;
    this.maxRows = maxRows;
  }

  @Override
  public String id() {
    return "sqlite";
  }

  @Override
  public String displayName() {
    return "SQLite";
  }

  @Override
  public int priority() {
    return 86;
  }

  @Override
  public boolean supports(ViewerProbe probe) {
    // A sample that starts with the SQLite header is accepted whatever its extension, for example
    // a ".bin" file.
    if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE || probe.likelyImage()) {
      return false;
    }
    if (hasSqliteHeader(probe.sample())) {
      return true;
    }
    // Headers are trustworthy; extension acts as the fallback discovery signal, for content of no
    // other detected type that is not text.
    String extension = probe.extension().toLowerCase(Locale.ROOT);
    return probe.detectedType().isBlank() && !probe.likelyText()
        && (extension.equals("sqlite") || extension.equals("sqlite3") || extension.equals("db"));
  }

  @Override
  public JComponent createComponent(ViewerContext context) throws IOException {
    // An unknown size becomes -1 and passes this check; copyBounded then enforces the cap while
    // copying.
    long declaredSize = context.source().size().orElse(-1L);
    if (declaredSize > maxBytes) {
      throw new IOException(context.messages().text("txviewer.sqlite.too_large"));
    }
    // Sources are materialized into viewer-owned storage before any JDBC connection opens.
    Optional<Path> localSourcePath = localSourcePath(context.source());
    // The name is parsed before the directory is made, so a name the platform refuses leaves no directory.
    Path databaseName = Path.of(temporaryDatabaseName(localSourcePath.orElse(null), context.source().displayName()));
    // Each call gets its own directory, so the preserved file name cannot collide with another
    // open preview.
    Path temporaryDirectory = Files.createTempDirectory("tyrix-sqlite-viewer-");
    Path temporaryDatabase = temporaryDirectory.resolve(databaseName);
    try {
      materializeDatabase(context, localSourcePath.orElse(null), temporaryDatabase);
      SqliteDatabasePreview preview = SqliteDatabasePreviewLoader.load(temporaryDatabase, maxRows);
      return new TxSqliteViewerPane(preview, context.settings(), context.messages(), maxRows);
    } catch (SQLException ex) {
      throw new IOException(context.messages().text("txviewer.sqlite.open_failed") + " " + safeMessage(ex), ex);
    } finally {
      deleteTemporaryDatabase(temporaryDatabase);
    }
  }

  private void materializeDatabase(ViewerContext context, Path localSourcePath, Path temporaryDatabase)
      throws IOException {
    String tooLargeMessage = context.messages().text("txviewer.sqlite.too_large");
    if (localSourcePath != null) {
      // Local files are copied too, together with their sidecars, so preview code never opens the user's source.
      copyBounded(Files.newInputStream(localSourcePath, StandardOpenOption.READ), temporaryDatabase,
          tooLargeMessage);
      copySidecars(localSourcePath, temporaryDatabase, tooLargeMessage);
      return;
    }
    copyBounded(context.source().openInput(), temporaryDatabase, tooLargeMessage);
  }

  private void copySidecars(Path sourceDatabase, Path targetDatabase, String tooLargeMessage) throws IOException {
    String sourceName = sourceDatabase.getFileName().toString();
    String targetName = targetDatabase.getFileName().toString();
    for (String suffix : SQLITE_SIDECAR_SUFFIXES) {
      Path sourceSidecar = sourceDatabase.resolveSibling(sourceName + suffix);
      if (!Files.isRegularFile(sourceSidecar)) {
        continue;
      }
      Path targetSidecar = targetDatabase.resolveSibling(targetName + suffix);
      copyBounded(Files.newInputStream(sourceSidecar, StandardOpenOption.READ), targetSidecar, tooLargeMessage);
    }
  }

  /**
   * The input stream is closed here along with the output. The count is checked before each write.
   * For example, with maxBytes 100, reads of 64 then 40 bytes give 104 and throw, leaving 64 bytes
   * in the target for the caller's cleanup.
   */
  private void copyBounded(InputStream input, Path target, String tooLargeMessage) throws IOException {
    try (InputStream source = input; OutputStream output = Files.newOutputStream(target)) {
      byte[] buffer = new byte[64 * 1024];
      long copied = 0L;
      int read;
      while ((read = source.read(buffer)) >= 0) {
        copied += read;
        if (copied > maxBytes) {
          throw new IOException(tooLargeMessage);
        }
        output.write(buffer, 0, read);
      }
    }
  }

  private static boolean hasSqliteHeader(byte[] sample) {
    // The 16 bytes "SQLite format 3" plus a NUL terminator must match the sample's first 16 bytes
    // exactly; shorter or null samples fail.
    byte[] header = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
    if (sample == null || sample.length < header.length) {
      return false;
    }
    for (int index = 0; index < header.length; index++) {
      if (sample[index] != header[index]) {
        return false;
      }
    }
    return true;
  }

  private static Optional<Path> localSourcePath(ViewerSource source) {
    if (source == null) {
      return Optional.empty();
    }
    // Prefer the metadata path before trusting the display label.
    Map<String, String> metadata = source.metadata();
    // Only the "localPath" metadata key is consulted, and only a path naming an existing regular
    // file is returned.
    Optional<Path> metadataPath = readableFilePath(metadata == null ? null : metadata.get("localPath"));
    if (metadataPath.isPresent()) {
      return metadataPath;
    }
    return readableFilePath(source.displayPath());
  }

  private static Optional<Path> readableFilePath(String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    try {
      // Relative labels starting with "users/" are resolved under /Users.
      Path path = Path.of(value);
      // The prefix match ignores case, so "users/x/data.db" becomes "/Users/x/data.db"; absolute
      // paths are never rewritten.
      if (!path.isAbsolute() && value.regionMatches(true, 0, "users/", 0, "users/".length())) {
        path = Path.of("/Users").resolve(value.substring("users/".length()));
      }
      return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    } catch (InvalidPathException | SecurityException ignored) {
      return Optional.empty();
    }
  }

  private static String temporaryDatabaseName(Path localSourcePath, String displayName) {
    // Preserve a useful database filename for error messages and sidecar resolution without keeping path segments.
    String name = localSourcePath != null && localSourcePath.getFileName() != null
        ? localSourcePath.getFileName().toString()
        : displayName;
    if (name == null || name.isBlank()) {
      return "database.db";
    }
    String safeName = name.replace('/', '_').replace('\\', '_');
    return safeName.isBlank() ? "database.db" : safeName;
  }

  private static void deleteTemporaryDatabase(Path temporaryDatabase) {
    // Sidecars and the database are removed before the directory, because a non-empty directory
    // cannot be deleted.
    for (String suffix : SQLITE_SIDECAR_SUFFIXES) {
      deleteOrSchedule(temporaryDatabase.resolveSibling(temporaryDatabase.getFileName().toString() + suffix));
    }
    deleteOrSchedule(temporaryDatabase);
    if (temporaryDatabase.getParent() != null) {
      deleteOrSchedule(temporaryDatabase.getParent());
    }
  }

  private static void deleteOrSchedule(Path path) {
    try {
      // Missing files are not an error; any other delete failure falls back to deletion at JVM
      // exit.
      Files.deleteIfExists(path);
    } catch (IOException ignored) {
      path.toFile().deleteOnExit();
    }
  }

  private static String safeMessage(Throwable throwable) {
    return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
        ? ""
        : throwable.getMessage();
  }
}
