package org.talleto.api.common;

import lombok.Getter;

/**
 * The outcome of an operation: no error, or an error message with its HTTP status code.
 */
@Getter
public class BasicStatusHolder {

    private String statusMsg;
    private int statusCode;

    public void error(String message, int statusCode) {
        this.statusMsg = message;
        this.statusCode = statusCode;
    }

    public boolean hasErrors() {
        return statusMsg != null;
    }
}
