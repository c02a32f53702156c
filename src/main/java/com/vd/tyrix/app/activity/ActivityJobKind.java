package com.vd.tyrix.app.activity;

/**
 * What kind of work a listed job does.
 */
public enum ActivityJobKind {
    OPERATION
}
