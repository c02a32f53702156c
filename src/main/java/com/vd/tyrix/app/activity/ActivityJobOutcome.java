package com.vd.tyrix.app.activity;

/**
 * How a job ended: the text the activity list shows and the action that opens its result or error.
 */
public record ActivityJobOutcome(String message, Runnable openAction) {
}
