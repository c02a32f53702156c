package com.vd.tyrix.app.activity;

import java.util.function.Consumer;

/**
 * A job to list and start: the starter receives the job's context on the event thread.
 */
public record ActivityJobDefinition(ActivityJobKind kind, String title, Consumer<ActivityJobContext> starter) {
}
