package org.talleto.storage.db.devopsagent.requestlog.service;

import lombok.Getter;

/**
 * A request log failure and the HTTP status it answers: 400 bad input, 501 no database, 500 a database failure.
 */
@Getter
public class RequestLogException extends RuntimeException {

    private final int statusCode;

    public RequestLogException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public RequestLogException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
