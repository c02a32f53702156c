package com.vd.tyrix.operations;

/**
 * The pause and cancel switches a progress dialog works.
 */
public interface OperationProgressControl {
    void resetPauseState();

    void requestCancel();

    void setPaused(boolean paused);

    boolean isPaused();

    boolean isCancellationRequested();
}
