/*
 * Turns a repository rejection into the standard JSON error response, using the exception's own
 * error code as the HTTP status and its message as the body message.
 */
package org.talleto.rest.common.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.rest.exception.RestException;

@Provider
public class RepoRejectExceptionMapper implements ExceptionMapper<RepoRejectException> {

    @Override
    public Response toResponse(RepoRejectException e) {
        return new RestException(e.getErrorCode(), e.getMessage()).getResponse();
    }
}
