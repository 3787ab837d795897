package org.talleto.rest.common.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.http.HttpStatus;
import org.talleto.rest.exception.RestException;
import org.talleto.storage.StorageException;

/**
 * A refusal of the stored-files layer (such as a path that leaves its repository) answers 400; a failure with a cause
 * answers 500.
 */
@Provider
public class StorageExceptionMapper implements ExceptionMapper<StorageException> {

    @Override
    public Response toResponse(StorageException e) {
        return new RestException(e.getCause() == null ? HttpStatus.SC_BAD_REQUEST : HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage()).getResponse();
    }
}
