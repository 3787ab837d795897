package org.talleto.security;

/**
 * The authentication of the current request thread.
 */
public final class AuthenticationHelper {

    private static final ThreadLocal<UserAuthentication> CURRENT = new ThreadLocal<>();

    private AuthenticationHelper() {
    }

    /**
     * @return the current authentication, null when the request signed in with nothing
     */
    public static UserAuthentication getAuthentication() {
        return CURRENT.get();
    }

    public static void setAuthentication(UserAuthentication authentication) {
        if (authentication == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(authentication);
        }
    }
}
