package org.talleto.rest.common.exception.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.rest.ErrorResponse;

@Provider
public class RepoRejectExceptionMapper implements ExceptionMapper<RepoRejectException> {

    @Override
    public Response toResponse(RepoRejectException e) {
        return Response.status(e.getErrorCode()).entity(new ErrorResponse(e.getErrorCode(), e.getMessage()))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
