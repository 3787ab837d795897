/*
 * Base for Jersey resources that run a RestService. It wraps the optional model with the current
 * path and query parameters and lets the service fill a RestResponse. It then picks the HTTP
 * status and body from what was filled.
 */
package org.talleto.rest.common.resource;

import java.util.Map;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import org.talleto.rest.ErrorResponse;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;

/**
 * Runs a {@link RestService} with the request's model and parameters and turns its {@link RestResponse} into the
 * HTTP response: the model, else an {@link ErrorResponse}, else an {@code {"info": ...}} body.
 */
public abstract class BaseResource {

    /**
     * Injected by Jersey; runService reads the path and query parameters from it.
     */
    @Context
    protected UriInfo uriInfo;

    protected <T> Response runService(RestService<T> service) {
        return runService(service, null);
    }

    protected <T> Response runService(RestService<T> service, T model) {
        RestResponse restResponse = new RestResponse();
        service.execute(new ArtifactoryRestRequest<>(model, uriInfo.getPathParameters(), uriInfo.getQueryParameters()),
                restResponse);
        // An explicit code wins. Otherwise an error means 400 and no error means 200; for example,
        // error("bad") with no code gives 400.
        int status = restResponse.getResponseCode() != 0 ? restResponse.getResponseCode()
                : restResponse.getError() != null ? Response.Status.BAD_REQUEST.getStatusCode() : Response.Status.OK.getStatusCode();
        Response.ResponseBuilder builder = Response.status(status);
        // The body priority is model, then error, then info. A response holding both a model and
        // an error sends the model with the error's status.
        if (restResponse.getIModel() != null) {
            return builder.entity(restResponse.getIModel()).build();
        }
        if (restResponse.getError() != null) {
            return builder.entity(new ErrorResponse(status, restResponse.getError())).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        if (restResponse.getInfo() != null) {
            return builder.entity(Map.of("info", restResponse.getInfo())).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // With nothing set, the body is empty and the status is 200 or the explicit code.
        return builder.build();
    }
}
