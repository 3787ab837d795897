package org.talleto.rest.exception;

public class ForbiddenWebAppException extends RestException {

    public ForbiddenWebAppException(String message) {
        super(403, message);
    }
}
