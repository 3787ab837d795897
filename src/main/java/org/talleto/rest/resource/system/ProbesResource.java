/*
 * Exposes readiness and liveness probe endpoints under v1/system and turns the outcome of
 * ProbesService checks into HTTP responses. A check that returns normally yields 200 with a shared
 * OK entity. A ServiceUnavailableException from the service becomes a 503 with an UNAVAILABLE
 * entity that carries the exception message. Other exceptions are not caught here and pass to the
 * JAX-RS runtime.
 */
package org.talleto.rest.resource.system;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.probes.model.ProbesEntity;
import org.talleto.probes.service.ProbesService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("v1/system")
@RequiredArgsConstructor
public class ProbesResource {

    private static final String OK = "OK";
    private static final String UNAVAILABLE = "UNAVAILABLE";
    /**
     * Built once and reused for every successful response, since its content never changes.
     */
    private static final ProbesEntity OK_ENTITY = ProbesEntity.builder().code(OK).build();

    private final ProbesService probesService;

    @GET
    @Path("readiness")
    @Produces(MediaType.APPLICATION_JSON)
    public Response readiness(@QueryParam("noCache") boolean noCache) {
        // noCache is a primitive boolean, so it is false when the query parameter is absent; it
        // goes to the service unchanged.
        try {
            log.trace("Received a readiness probe, noCache={}", noCache);
            probesService.checkReadinessStatus(noCache);
            return Response.ok().entity(OK_ENTITY).build();
        } catch (ServiceUnavailableException e) {
            // Failures are logged only at trace level, so repeated probe failures stay quiet at
            // normal log levels.
            log.trace("Readiness probe has failed: {} ", e.getMessage(), e);
            return Response.status(HttpStatus.SC_SERVICE_UNAVAILABLE)
                    .entity(getUnavailableEntity(e))
                    .build();
        }
    }

    @GET
    @Path("liveness")
    @Produces(MediaType.APPLICATION_JSON)
    public Response liveness() {
        try {
            log.trace("Received a liveness probe");
            probesService.checkLivenessStatus();
            return Response.ok().entity(OK_ENTITY).build();
        } catch (ServiceUnavailableException e) {
            log.trace("Liveness probe has failed: {} ", e.getMessage(), e);
            return Response.status(HttpStatus.SC_SERVICE_UNAVAILABLE)
                    .entity(getUnavailableEntity(e))
                    .build();
        }
    }

    /**
     * The message is copied from the exception as is, so it may be null if the exception has none.
     */
    private static ProbesEntity getUnavailableEntity(Exception e) {
        return ProbesEntity.builder().code(UNAVAILABLE).message(e.getMessage()).build();
    }
}
