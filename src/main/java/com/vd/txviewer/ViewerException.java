package com.vd.txviewer;

/** Unchecked failure of the viewer library, e.g. when no renderer supports a probe. */
public final class ViewerException extends RuntimeException {
    public ViewerException(String message) {
        super(message);
    }
}
