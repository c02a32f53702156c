package com.vd.txviewer;

/** Describes where renderer input came from. */
public enum ViewerSourceKind {
    FILE,
    DIRECTORY,
    /**
     * MESSAGE is the fallback wherever a null kind is normalized.
     */
    MESSAGE
}
