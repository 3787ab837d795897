/*
 * Unchecked exception for a token that cannot be found, message only.
 */
package org.talleto.api.security.access;

public class TokenNotFoundException extends RuntimeException {

    public TokenNotFoundException(String message) {
        super(message);
    }
}
