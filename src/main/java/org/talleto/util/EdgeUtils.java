package org.talleto.util;

public final class EdgeUtils {

    private EdgeUtils() {
    }

    /**
     * Licence check: no licence is ever installed, so this instance never runs under an Edge licence.
     */
    public static boolean isEdgeLicensed() {
        return false;
    }
}
