/*
 * Exposes an admin-only PUT endpoint that passes the raw request body to the pipelines service,
 * saved under the file path from the URL together with the optional repo and project-key query
 * values.
 */
package org.talleto.rest.resource.ci;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.pipelines.InternalPipelinesService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup, so each instance gets
 * its own injected request.
 */
@Component
@Scope("prototype")
@Path("pipelines")
@RolesAllowed("admin")
public class PipelinesResource {

    @Context
    private HttpServletRequest httpRequest;

    /**
     * The ".+" pattern lets the captured path contain slashes, so "ci/build/main.yml" arrives
     * whole as fileName.
     */
    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("{pathToFile: .+}")
    public Response addFile(@PathParam("pathToFile") String fileName, @QueryParam("pipeRepo") String pipeRepo, @QueryParam("projectKey") String projectKey )
            throws IOException, RepoRejectException {

        // The service is looked up from the application context on every call rather than
        // injected.
        InternalPipelinesService  pipelinesService = ContextHelper.get().beanForType(InternalPipelinesService.class);
        // The body is streamed as-is rather than parsed as JSON; pipeRepo and projectKey are null
        // when their query parameters are absent.
        pipelinesService.saveContent(fileName, pipeRepo, projectKey, httpRequest.getInputStream());

        // Success returns 200 with no body; exceptions from saving propagate to the caller.
        return Response.status(HttpStatus.SC_OK).build();
    }
}
