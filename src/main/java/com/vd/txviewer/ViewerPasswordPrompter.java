package com.vd.txviewer;

/**
 * Optional application contract for asking the user for a document password.
 */
@FunctionalInterface
public interface ViewerPasswordPrompter {

    /** Always returns {@code null}, so no password is ever supplied. */
    ViewerPasswordPrompter REJECTING = (displayName, retryMessage, messages) -> null;

    /**
     * Returns a password, or {@code null} when none is provided.
     *
     * @param displayName document name, or {@code null} when unknown
     * @param retryMessage text shown after a failed attempt, or {@code null}
     * @param messages localized UI text provider
     * @return password or {@code null}
     */
    char[] promptForPassword(String displayName, String retryMessage, ViewerMessages messages);
}
