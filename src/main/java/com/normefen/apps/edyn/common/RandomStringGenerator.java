/*
 * Builds random strings of a given length by drawing each character independently and uniformly
 * from the chosen Mode's alphabet, using one shared SecureRandom.
 */
package com.normefen.apps.edyn.common;

import java.security.SecureRandom;

public class RandomStringGenerator {

    public enum Mode {
        ALPHA("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

        private final String mChars;

        Mode(String chars) {
            mChars = chars;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A length of zero yields an empty string.
     */
    public static String generateRandomString(int length, Mode mode) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(mode.mChars.charAt(RANDOM.nextInt(mode.mChars.length())));
        }
        return sb.toString();
    }
}
