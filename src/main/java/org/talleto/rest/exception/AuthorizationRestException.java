package org.talleto.rest.exception;

public class AuthorizationRestException extends RestException {

    public AuthorizationRestException() {
        super(401, "Unauthorized");
    }
}
