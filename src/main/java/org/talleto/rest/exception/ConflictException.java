package org.talleto.rest.exception;

public class ConflictException extends RestException {

    public ConflictException(String message) {
        super(409, message);
    }
}
