package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Brackets a batch of writes to one location. Closing without commit ends the batch without
 * confirming it.
 */
public interface EntryMutationTransaction extends AutoCloseable {
    void commit() throws IOException;

    @Override
    void close() throws IOException;
}
