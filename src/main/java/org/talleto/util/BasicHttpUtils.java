/*
 * Status check in which 200 to 399 pass, so 302 passes and 400 fails.
 */
package org.talleto.util;

public final class BasicHttpUtils {

    private BasicHttpUtils() {
    }

    public static boolean isInSuccessOrRedirectResponseCodeRange(int status) {
        return status >= 200 && status < 400;
    }
}
