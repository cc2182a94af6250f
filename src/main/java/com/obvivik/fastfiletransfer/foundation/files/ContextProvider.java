/*
 * randomString draws each character independently from CHARS using a SecureRandom; getKey always
 * returns null.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import java.security.SecureRandom;

/**
 * Random passphrases, and the billing key, which this build does not hold.
 */
public class ContextProvider {

    /**
     * 56 letters and digits; l, o, I, O, 0 and 1 are left out.
     */
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 gives an empty string.
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    /**
     * The billing public key: none here, so null.
     */
    public static String getKey() {
        return null;
    }
}
