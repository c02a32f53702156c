package com.vd.txviewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.OptionalLong;

/** Content source for viewer rendering. */
public interface ViewerSource extends AutoCloseable {
    String LOCAL_PATH_METADATA = "localPath";

    ViewerSourceKind kind();

    String displayName();

    /**
     * Defaults to the display name when no separate path is known.
     */
    default String displayPath() {
        return displayName();
    }

    default OptionalLong size() {
        return OptionalLong.empty();
    }

    /** Optional metadata supplied by the host application; empty by default. */
    default Map<String, String> metadata() {
        return Map.of();
    }

    /** Opens the source from the beginning. Callers keep and close the returned stream. */
    default InputStream openInput() throws IOException {
        // A FILE source must override this. Otherwise probing with a nonzero sample size fails
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException("Input streaming is not supported by this viewer source.");
    }

    /** Whether {@link #openInput(long)} can start at an arbitrary offset. */
    default boolean supportsRangeRead() {
        return false;
    }

    /**
     * Opens the source from an offset. Unsupported sources are allowed only for offset zero.
     */
    default InputStream openInput(long offset) throws IOException {
        // Offset zero delegates to openInput() whatever supportsRangeRead() returns, so every
        // source can be read from the start.
        if (offset == 0) {
            return openInput();
        }
        throw new UnsupportedOperationException("Range reads are not supported by this viewer source.");
    }

    /**
     * Declared without Exception so callers only handle IOException.
     */
    @Override
    default void close() throws IOException {
        // Nothing to release by default.
    }
}
