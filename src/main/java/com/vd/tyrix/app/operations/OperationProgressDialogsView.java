/*
 * Contract for showing and controlling an operation's progress window. The caller opens the
 * window, pushes progress and state updates, can swap the button actions, and can move the window
 * to and from the background or close it.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.operations.OperationExecutionState;
import com.vd.tyrix.operations.OperationProgress;

import javax.swing.JFrame;

public interface OperationProgressDialogsView {
    void showProgressDialog(
            JFrame owner,
            String title,
            boolean includeProgressBar,
            Runnable pauseAction,
            Runnable backgroundAction,
            Runnable cancelAction,
            OperationExecutionState initialState);

    void update(OperationProgress progress, OperationExecutionState state);

    /**
     * Implementations that cannot rebind buttons inherit this no-op.
     */
    default void updateControls(
            Runnable pauseAction,
            Runnable backgroundAction,
            Runnable cancelAction,
            OperationExecutionState state) {}

    void hideProgressDialog();

    void sendToBackground();

    void restoreFromBackground(OperationExecutionState state);
}
