/*
 * Base of the REST error exceptions. Each one carries a prebuilt JSON response with its status and
 * an ErrorResponse body, so Jersey sends that response when the exception escapes a resource.
 */
package org.talleto.rest.exception;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.rest.ErrorResponse;

/**
 * An HTTP error: answers its status with an {@link ErrorResponse} body.
 */
public class RestException extends WebApplicationException {

    private final int statusCode;

    public RestException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public RestException(int statusCode, String message, Throwable cause) {
        // The status appears twice, as the response status and inside the body.
        super(message, cause, Response.status(statusCode).entity(new ErrorResponse(statusCode, message))
                .type(MediaType.APPLICATION_JSON_TYPE).build());
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
