/*
 * Turns the stored joined string back into its separate values.
 */
package com.obvivik.fastfiletransfer.preferences;

/**
 * A multi-select list setting, stored as one string with the values joined by SEPARATOR.
 */
public class MultiSelectPreference {

    public static final String SEPARATOR = "=separator=";

    public static String[] splitValues(String value) {
        // split treats SEPARATOR as a regex and drops trailing empty parts; a null value throws.
        return value.split(SEPARATOR);
    }
}
