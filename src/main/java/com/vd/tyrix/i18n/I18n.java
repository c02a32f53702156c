package com.vd.tyrix.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-facing texts from the messages bundle. A missing key gives the key itself.
 */
public final class I18n {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.vd.tyrix.i18n.messages");

    private I18n() {
    }

    public static String tr(String key, Object... args) {
        String pattern;
        try {
            pattern = BUNDLE.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
