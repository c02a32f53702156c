/*
 * Maps an operation error to an OperationFailureKind, a user message and an abort flag, and logs
 * each classified failure. classify walks the cause chain for typed exceptions and then falls back
 * to lowercase substring matches on the message. It tests kinds in a fixed order, so the first
 * match wins. userMessage then swaps the raw text for a translated line when friendlyMessage finds
 * a matching pattern, and otherwise keeps the raw text. Authentication, connection and
 * provider-unavailable failures set the abort flag; all other kinds do not.
 */
package com.vd.tyrix.operations;

import com.vd.txvault.TxVaultIntegrityException;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.vfs.FtpAuthenticationException;
import com.vd.tyrix.vfs.FtpConnectionTimeoutException;
import com.vd.tyrix.vfs.ProviderUnavailableException;
import com.vd.tyrix.vfs.S3AuthenticationException;
import com.vd.tyrix.vfs.S3ConnectionTimeoutException;
import com.vd.tyrix.vfs.SftpAuthenticationException;
import com.vd.tyrix.vfs.SftpConnectionTimeoutException;
import com.vd.tyrix.vfs.SmbAuthenticationException;
import com.vd.tyrix.vfs.SmbConnectionTimeoutException;
import com.vd.tyrix.vfs.WebDavAuthenticationException;
import com.vd.tyrix.vfs.WebDavConnectionTimeoutException;
import com.vd.tyrix.vfs.ZipAuthenticationException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OperationFailureClassifier {
    private OperationFailureClassifier() {
    }

    /**
     * When not blank, the explicit message drives both classification and the user text, ahead of
     * any exception message.
     */
    public static OperationFailure failure(String pathLabel, String message, Throwable throwable) {
        OperationFailureKind kind = classify(throwable, message);
        OperationFailure failure = new OperationFailure(
                pathLabel,
                userMessage(kind, message, throwable),
                kind,
                abortsOperation(kind));
        logFailure(failure, message, throwable);
        return failure;
    }

    /**
     * Returns the given exception unchanged when its own message already equals the user text, so
     * callers keep its original type. Otherwise it wraps the exception in an IOException carrying
     * that text. An Error or any other non-Exception throwable is always wrapped.
     */
    public static Exception toUserFacingException(Throwable throwable) {
        if (throwable instanceof Exception exception) {
            String message = userMessage(classify(throwable, null), null, throwable);
            if (message.equals(exception.getMessage())) {
                return exception;
            }
            return new IOException(message, exception);
        }
        String message = userMessage(classify(throwable, null), null, throwable);
        return new IOException(message, throwable);
    }

    static boolean abortsOperation(OperationFailure failure) {
        return failure != null && failure.abortsOperation();
    }

    /**
     * Order matters: typed authentication, integrity, connection and provider checks come first,
     * then the message checks. For example, a NoSuchFileException whose only message is a path
     * such as "/tmp/timeout.log" skips the connection text check because it is a typed file
     * failure, and ends as NOT_FOUND.
     */
    private static OperationFailureKind classify(Throwable throwable, String message) {
        if (hasCause(throwable,
                FtpAuthenticationException.class,
                SftpAuthenticationException.class,
                SmbAuthenticationException.class,
                S3AuthenticationException.class,
                WebDavAuthenticationException.class,
                ZipAuthenticationException.class)) {
            return OperationFailureKind.AUTHENTICATION;
        }
        // Checked before the connection types, so a chain holding both an integrity error and,
        // say, an EOFException reads as INTEGRITY.
        if (hasCause(throwable, TxVaultIntegrityException.class)) {
            return OperationFailureKind.INTEGRITY;
        }
        // Any of these types anywhere in the cause chain counts, including a plain EOFException or
        // ClosedChannelException.
        if (hasCause(throwable,
                FtpConnectionTimeoutException.class,
                SftpConnectionTimeoutException.class,
                SmbConnectionTimeoutException.class,
                S3ConnectionTimeoutException.class,
                WebDavConnectionTimeoutException.class,
                SocketTimeoutException.class,
                ConnectException.class,
                NoRouteToHostException.class,
                UnknownHostException.class,
                ClosedChannelException.class,
                EOFException.class)) {
            return OperationFailureKind.CONNECTION;
        }
        if (hasCause(throwable, ProviderUnavailableException.class)) {
            return OperationFailureKind.PROVIDER_UNAVAILABLE;
        }
        // A SocketException alone is not enough; its own message must also read like a connection
        // failure. A typed file failure carries only a path, whose words decide nothing.
        if (hasConnectionSocketFailure(throwable)
                || !hasCause(throwable, NoSuchFileException.class, FileNotFoundException.class,
                        AccessDeniedException.class, FileAlreadyExistsException.class)
                && messageLooksLikeConnectionFailure(messageText(message, throwable))) {
            // Because && binds tighter than ||, this is reached by a connection-like
            // SocketException, or by connection-like text when no typed file failure is in the
            // chain.
            return OperationFailureKind.CONNECTION;
        }
        // Message-only check; a typed ProviderUnavailableException was already handled above.
        if (messageLooksLikeProviderUnavailable(messageText(message, throwable))) {
            return OperationFailureKind.PROVIDER_UNAVAILABLE;
        }
        // The bare token "not found" matches any message that contains it, so this catches many
        // provider texts.
        if (hasCause(throwable, NoSuchFileException.class, FileNotFoundException.class)
                || messageLooksLikeNotFound(messageText(message, throwable))) {
            return OperationFailureKind.NOT_FOUND;
        }
        // FileSystemException reasons are checked separately because getReason holds the system
        // text apart from the file path.
        if (hasNoSpaceFileSystemFailure(throwable)
                || messageLooksLikeNoSpace(messageText(message, throwable))) {
            return OperationFailureKind.NO_SPACE;
        }
        if (hasBusyFileSystemFailure(throwable)
                || messageLooksLikeTargetBusy(messageText(message, throwable))) {
            return OperationFailureKind.TARGET_BUSY;
        }
        // Placed after NO_SPACE and TARGET_BUSY, so a reason matching those wins even inside an
        // AccessDeniedException.
        if (hasCause(throwable, AccessDeniedException.class)
                || hasAccessDeniedFileSystemFailure(throwable)
                || messageLooksLikeAccessDenied(messageText(message, throwable))) {
            return OperationFailureKind.ACCESS_DENIED;
        }
        // CONFLICT is the last named kind, so an exists-like message loses to every earlier
        // pattern.
        if (hasCause(throwable, FileAlreadyExistsException.class)
                || messageLooksLikeConflict(messageText(message, throwable))) {
            return OperationFailureKind.CONFLICT;
        }
        // Anything unmatched is a plain per-item failure.
        return OperationFailureKind.ITEM;
    }

    /**
     * Only kinds that concern the whole connection or provider set the abort flag; per-file kinds
     * do not.
     */
    private static boolean abortsOperation(OperationFailureKind kind) {
        return kind == OperationFailureKind.AUTHENTICATION
                || kind == OperationFailureKind.CONNECTION
                || kind == OperationFailureKind.PROVIDER_UNAVAILABLE;
    }

    /**
     * True when any throwable in the cause chain, starting with the given one, is an instance of
     * any listed type, subclasses included. A null input or an empty type list gives false.
     */
    @SafeVarargs
    private static boolean hasCause(Throwable throwable, Class<? extends Throwable>... types) {
        if (throwable == null || types == null || types.length == 0) {
            return false;
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            for (Class<? extends Throwable> type : types) {
                if (type.isInstance(current)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first SocketException in the chain is judged, by the first non-blank message from
     * it downward, never by the caller's explicit text.
     */
    private static boolean hasConnectionSocketFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SocketException) {
                return messageLooksLikeConnectionFailure(messageText(null, current));
            }
        }
        return false;
    }

    /**
     * Scans every FileSystemException in the chain and matches its reason; a null reason
     * normalises to empty text, which matches nothing.
     */
    private static boolean hasAccessDeniedFileSystemFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof FileSystemException fileSystemException) {
                String reason = fileSystemException.getReason();
                if (messageLooksLikeAccessDenied(reason)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasNoSpaceFileSystemFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof FileSystemException fileSystemException) {
                String reason = fileSystemException.getReason();
                if (messageLooksLikeNoSpace(reason)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasBusyFileSystemFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof FileSystemException fileSystemException) {
                String reason = fileSystemException.getReason();
                if (messageLooksLikeTargetBusy(reason)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Broad tokens such as "timeout" match anywhere in the lowercased text, for example "Read
     * timeout after 30s".
     */
    private static boolean messageLooksLikeConnectionFailure(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "connection refused",
                "connection reset",
                "connection timed out",
                "connect timed out",
                "timed out",
                "timeout",
                "no route to host",
                "network is unreachable",
                "broken pipe",
                "closed channel",
                "closedchannelexception",
                "channel is closed",
                "socket closed"
        ));
    }

    /**
     * Used both to classify a failure and to decide whether the unavailable line replaces the raw
     * text.
     */
    private static boolean messageLooksLikeProviderUnavailable(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "connection is not available",
                "provider is not available",
                "session is not available",
                "not connected"
        ));
    }

    /**
     * For ACCESS_DENIED, friendlyMessage accepts these phrases or a typed cause, and either one
     * yields the translated line.
     */
    private static boolean messageLooksLikeAccessDenied(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "access denied",
                "permission denied",
                "operation not permitted",
                "unauthorized access",
                "read-only file system"
        ));
    }

    private static boolean messageLooksLikeNotFound(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "no such file",
                "no such file or directory",
                "file not found",
                "not found",
                "cannot find the file"
        ));
    }

    /**
     * Matched against both the message and FileSystemException reasons.
     */
    private static boolean messageLooksLikeNoSpace(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "no space left on device",
                "there is not enough space on the disk",
                "disk full",
                "not enough space",
                "not enough disk space"
        ));
    }

    /**
     * Includes "directory not empty", so text reporting a non-empty directory classifies as
     * TARGET_BUSY.
     */
    private static boolean messageLooksLikeTargetBusy(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "device or resource busy",
                "resource busy",
                "text file busy",
                "file is busy",
                "directory not empty",
                "used by another process",
                "being used by another process",
                "sharing violation",
                "locked by another process"
        ));
    }

    /**
     * Tokens are compared against the lowercased message, so they are kept in lowercase.
     */
    private static boolean messageLooksLikeConflict(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "conflicting target type",
                "\u00fctk\u00f6z\u0151 c\u00e9lobjektum",
                "same source target",
                "forr\u00e1s \u00e9s a c\u00e9l megegyezik",
                "target exists",
                "already exists"
        ));
    }

    /**
     * Blank text never matches, which keeps empty messages out of every text check.
     */
    private static boolean containsAny(String text, List<String> tokens) {
        if (text.isBlank() || tokens == null) {
            return false;
        }
        return tokens.stream().anyMatch(text::contains);
    }

    /**
     * Resolves in three steps. It takes the explicit message, or else the first non-blank message
     * in the cause chain. A friendly translation replaces that text when one is available, and if
     * no text is left it uses the unknown-error line.
     */
    private static String userMessage(OperationFailureKind kind, String explicitMessage, Throwable throwable) {
        String text = explicitMessage;
        if (text == null || text.isBlank()) {
            text = messageText(null, throwable);
        }
        String friendly = friendlyMessage(kind, text, throwable);
        if (friendly != null && !friendly.isBlank()) {
            return friendly;
        }
        return text == null || text.isBlank() ? I18n.tr("error.unknown_error") : text;
    }

    /**
     * Returns null to keep the raw text. For example, CONNECTION with "SFTP connect timed out"
     * matches a connection phrase but also names sftp, so null is returned and the raw text is
     * shown.
     */
    private static String friendlyMessage(OperationFailureKind kind, String rawText, Throwable throwable) {
        return switch (kind == null ? OperationFailureKind.UNKNOWN : kind) {
            case INTEGRITY -> txVaultIntegrityMessage(throwable);
            // Messages that name a specific protocol are kept, because they are more precise than
            // the generic text. A connection failure with no text at all gets the connection line.
            case AUTHENTICATION -> messageLooksLikeAuthentication(rawText) && !mentionsSpecificProvider(rawText)
                    ? I18n.tr("error.operation_authentication")
                    : null;
            case CONNECTION -> rawText == null || rawText.isBlank()
                    || messageLooksLikeConnectionFailure(rawText) && !mentionsSpecificProvider(rawText)
                    ? I18n.tr("error.operation_connection")
                    : null;
            // A typed ProviderUnavailableException with unrecognised text keeps its own message.
            case PROVIDER_UNAVAILABLE -> messageLooksLikeProviderUnavailable(rawText)
                    ? I18n.tr("error.operation_connection_unavailable")
                    : null;
            case ACCESS_DENIED -> hasCause(throwable, AccessDeniedException.class)
                    || hasAccessDeniedFileSystemFailure(throwable)
                    || messageLooksLikeAccessDenied(rawText)
                    ? I18n.tr("error.operation_access_denied")
                    : null;
            // NOT_FOUND, like CONFLICT below, always replaces the raw text, whatever it says.
            case NOT_FOUND -> I18n.tr("error.operation_not_found");
            case NO_SPACE -> hasNoSpaceFileSystemFailure(throwable) || messageLooksLikeNoSpace(rawText)
                    ? I18n.tr("error.operation_no_space")
                    : null;
            case TARGET_BUSY -> hasBusyFileSystemFailure(throwable) || messageLooksLikeTargetBusy(rawText)
                    ? I18n.tr("error.operation_target_busy")
                    : null;
            case CONFLICT -> I18n.tr("error.operation_conflict");
            // ITEM and UNKNOWN have no translation and keep the raw text.
            default -> null;
        };
    }

    /**
     * Uses the first integrity exception in the chain and includes its entry path only when that
     * path is non-blank.
     */
    private static String txVaultIntegrityMessage(Throwable throwable) {
        TxVaultIntegrityException exception = findCause(
                throwable,
                TxVaultIntegrityException.class);
        if (exception != null && exception.entryPath() != null && !exception.entryPath().isBlank()) {
            return I18n.tr("error.txvault_integrity_failed_with_path", exception.entryPath());
        }
        return I18n.tr("error.txvault_integrity_failed");
    }

    /**
     * Typed variant of hasCause that returns the first matching throwable, or null.
     */
    private static <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        if (throwable == null || type == null) {
            return null;
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    /**
     * Plain substring test, so "ftp" also matches inside "sftp", and "zip" matches any word
     * containing it.
     */
    private static boolean mentionsSpecificProvider(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of("ftp", "ftps", "sftp", "smb", "webdav", "s3", "zip"));
    }

    /**
     * Used only for AUTHENTICATION, whose kind comes from a typed cause; this just decides whether
     * the generic line may replace the text.
     */
    private static boolean messageLooksLikeAuthentication(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, List.of(
                "authentication failed",
                "auth fail",
                "permission denied (publickey",
                "login failed",
                "access denied"
        ));
    }

    /**
     * Every value is non-null, as Map.of requires: the record normalises pathLabel and message,
     * and messageText never returns null.
     */
    private static void logFailure(OperationFailure failure, String explicitMessage, Throwable throwable) {
        DiagnosticsLog.warn("operation.failure.classified", Map.of(
                "path_label", failure == null ? "" : failure.pathLabel(),
                "kind", failure != null && failure.kind() != null ? failure.kind().name() : OperationFailureKind.UNKNOWN.name(),
                "aborts_operation", String.valueOf(failure != null && failure.abortsOperation()),
                "raw_message", messageText(explicitMessage, throwable),
                "user_message", failure == null ? "" : failure.message()
        ), throwable);
    }

    /**
     * Returns the explicit message if not blank, else the first non-blank message walking down the
     * cause chain, else empty text.
     */
    private static String messageText(String explicitMessage, Throwable throwable) {
        if (explicitMessage != null && !explicitMessage.isBlank()) {
            return explicitMessage;
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && !message.isBlank()) {
                return message;
            }
        }
        return "";
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so tokens such as "timed
     * out" match the same way everywhere.
     */
    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}
