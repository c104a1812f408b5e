package com.ibm.ejs.sm.client.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the admin client's message class: looks messages up in a resource bundle and falls back to
 * the default text the caller gives, or to the key, when the bundle or the key is missing.
 */
public class NLS
{
    private ResourceBundle bundle;

    public NLS(String bundleName) {
        try {
            bundle = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public String getString(String key) {
        return getString(key, key);
    }

    public String getString(String key, String defaultText) {
        if (bundle != null && key != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // fall back to the default
            }
        }
        return defaultText;
    }

    public String getFormattedMessage(String key, Object[] args, String defaultText) {
        String pattern = getString(key, defaultText);
        if (pattern == null) return null;
        return args == null ? pattern : MessageFormat.format(pattern, args);
    }
}
