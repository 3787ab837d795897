package org.talleto.rest.common.exception.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.talleto.rest.ErrorResponse;
import org.talleto.storage.StorageException;

/**
 * A refusal of the stored-files layer (such as a path that leaves its repository) answers 400; a failure with a cause
 * answers 500.
 */
@Provider
public class StorageExceptionMapper implements ExceptionMapper<StorageException> {

    @Override
    public Response toResponse(StorageException e) {
        int status = e.getCause() == null ? 400 : 500;
        return Response.status(status).entity(new ErrorResponse(status, e.getMessage()))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
