/*
 * Contract for checking a remote connection spec, where only the one-argument verify must be
 * implemented. By default the log-sink variant ignores the sink. connect verifies first and builds
 * the panel location only after verification returns normally.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.function.Function;

@FunctionalInterface
interface ConnectionVerifier<SPEC extends RemoteConnectionSpec> {
    void verify(SPEC connection) throws IOException;

    default void verify(SPEC connection, RemoteConnectionLogSink logSink) throws IOException {
        verify(connection);
    }

    default PanelLocation connect(SPEC connection,
                                  String panelId,
                                  String detailsRef,
                                  RemoteConnectionLogSink logSink,
                                  Function<SPEC, PanelLocation> locationFactory) throws IOException {
        // An IOException from verification propagates, so locationFactory is not called for a
        // failed check.
        verify(connection, logSink);
        return locationFactory.apply(connection);
    }
}
