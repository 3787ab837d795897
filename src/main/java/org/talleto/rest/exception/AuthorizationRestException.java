/*
 * A RestException fixed at status 401 with the message "Unauthorized".
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class AuthorizationRestException extends RestException {

    public AuthorizationRestException() {
        super(HttpStatus.SC_UNAUTHORIZED, "Unauthorized");
    }
}
