package org.talleto.api.repo.exception;

import lombok.Getter;

/**
 * A repository refuses content; {@code errorCode} is the HTTP status to answer.
 */
@Getter
public class RepoRejectException extends Exception {

    private final int errorCode;

    public RepoRejectException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
