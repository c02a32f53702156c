package com.vd.tyrix.remote;

/**
 * Where a connection check may write what it does; the checks so far write nothing to it.
 */
public interface RemoteConnectionLogSink {
}
