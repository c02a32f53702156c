package com.vd.tyrix.operations;

/**
 * What a running operation asks between steps. Both waits end in a CancellationException once
 * cancel is requested. Pausing is optional: by default there is none.
 */
public interface OperationRuntimeControl extends OperationProgressControl {
    @Override
    boolean isCancellationRequested();

    void awaitIfPaused();

    void checkCancelled();

    @Override
    default void setPaused(boolean paused) {
    }

    @Override
    default boolean isPaused() {
        return false;
    }

    @Override
    default void resetPauseState() {
    }

    @Override
    default void requestCancel() {
    }
}
