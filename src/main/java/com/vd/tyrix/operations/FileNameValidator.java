package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;

/**
 * Checks names that the program is about to give to new or renamed entries.
 */
public final class FileNameValidator {
    private FileNameValidator() {
    }

    /**
     * A name must hold something other than blanks, must not be "." or "..", and must not contain a
     * path separator or a NUL character.
     *
     * @throws IOException with a message naming the refused name
     */
    public static void requireValidName(String name) throws IOException {
        if (name == null || name.isBlank() || ".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException(I18n.tr("error.invalid_file_name", name == null ? "" : name));
        }
    }
}
