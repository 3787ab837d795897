package org.talleto.util;

public final class InternalStringUtils {

    private InternalStringUtils() {
    }

    /**
     * Replaces the last occurrence of {@code search}; the text is unchanged when it has none.
     */
    public static String replaceLast(String text, String search, String replacement) {
        int index = text.lastIndexOf(search);
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + search.length());
    }
}
