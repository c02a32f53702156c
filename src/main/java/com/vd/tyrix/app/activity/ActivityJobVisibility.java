package com.vd.tyrix.app.activity;

/**
 * Whether a running job shows its own progress dialog or runs in the background.
 */
public enum ActivityJobVisibility {
    FOREGROUND,
    BACKGROUND
}
