/*
 * Another RestException with status 403 and the given message.
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class ForbiddenWebAppException extends RestException {

    public ForbiddenWebAppException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
