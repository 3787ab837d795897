package org.jfrog.common;

/**
 * Stand-in for the maker's argument checks (see README).
 */
public final class ArgUtils {

    private ArgUtils() {
    }

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
