package com.vd.tyrix.app.activity;

import com.vd.tyrix.i18n.I18n;

/**
 * One listed job as its runner sees it: the runner reports here how the job runs and ends, and the
 * activity list shows it. setProgressText may be called from any thread, the rest on the event
 * thread.
 */
public final class ActivityJobContext {
    private final ActivityJobManager manager;
    private final String title;
    private volatile ActivityJobVisibility visibility = ActivityJobVisibility.FOREGROUND;
    private volatile String progressText;
    private String statusText;
    private Runnable cancelAction;
    private Runnable restoreAction;
    private ActivityJobOutcome outcome;

    ActivityJobContext(ActivityJobManager manager, String title) {
        this.manager = manager;
        this.title = title;
    }

    /**
     * The job shows its own progress dialog, which offers sending it to the background; the list
     * offers cancel.
     */
    public void showRunningInForeground(String progressText, Runnable cancelAction, Runnable sendToBackgroundAction) {
        visibility = ActivityJobVisibility.FOREGROUND;
        this.progressText = progressText;
        this.cancelAction = cancelAction;
        restoreAction = null;
        manager.changed(this, null);
    }

    /**
     * The job runs on without a dialog; the list offers to bring its dialog back or to cancel it,
     * and the status bar shows statusText.
     */
    public void showRunningInBackground(String statusText, Runnable restoreAction, Runnable cancelAction) {
        visibility = ActivityJobVisibility.BACKGROUND;
        this.statusText = statusText;
        this.restoreAction = restoreAction;
        this.cancelAction = cancelAction;
        manager.changed(this, statusText);
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        manager.repaint();
    }

    public ActivityJobVisibility visibility() {
        return visibility;
    }

    /**
     * The job stays listed with the outcome's message until removed; Open runs its action, as
     * often as asked.
     */
    public void showCompleted(ActivityJobOutcome outcome) {
        finish(outcome);
    }

    public void showFailed(ActivityJobOutcome outcome) {
        finish(outcome);
    }

    public void remove() {
        manager.remove(this);
    }

    boolean running() {
        return outcome == null;
    }

    boolean canOpen() {
        return outcome != null || restoreAction != null;
    }

    /**
     * Opens a finished job's result, or brings a background job's dialog back.
     */
    void open() {
        Runnable action = outcome != null ? outcome.openAction() : restoreAction;
        if (action != null) {
            action.run();
        }
    }

    void cancel() {
        if (cancelAction != null) {
            cancelAction.run();
        }
    }

    private void finish(ActivityJobOutcome outcome) {
        this.outcome = outcome;
        cancelAction = null;
        restoreAction = null;
        manager.changed(this, I18n.tr("activity.job_finished", outcome.message()));
    }

    /**
     * The job's line in the activity list.
     */
    @Override
    public String toString() {
        if (outcome != null) {
            return outcome.message();
        }
        String text = visibility == ActivityJobVisibility.BACKGROUND ? I18n.tr("activity.job_background", statusText) : title;
        String progress = progressText;
        return progress == null ? text : text + " - " + progress;
    }
}
