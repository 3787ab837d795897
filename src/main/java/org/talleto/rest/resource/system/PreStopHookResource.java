/*
 * Exposes a GET endpoint at v1/system/preStop that waits for the injected GracefulShutdownService
 * to report on in-flight downloads and uploads, then turns its result into an HTTP status and a
 * text message. A caller whose remote address differs from the server's local address gets 403
 * before any waiting starts. A static EnumMap is built once at class load and maps each shutdown
 * result to a status and a message. The endpoint looks up that pair and appends a trailing
 * termination note to the message.
 */
package org.talleto.rest.resource.system;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.util.EnumMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.shutdown.GracefulShutdownService;
import org.springframework.stereotype.Component;

import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.OK;
import static jakarta.ws.rs.core.Response.Status.REQUEST_TIMEOUT;

@Component
@Path("v1/system")
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("gracefulShutdownService")))
@Slf4j
public class PreStopHookResource {

    private record ResourceResponse(Response.Status status, String entity) {
    }

    // Filled once by the static block below with entries for COMPLETED, TIMEOUT and ERROR, and
    // only read after that.
    private static final Map<GracefulShutdownService.Result, ResourceResponse> RESPONSES = new EnumMap<>(GracefulShutdownService.Result.class);

    static {
        RESPONSES.put(
            GracefulShutdownService.Result.COMPLETED,
            new ResourceResponse(OK, "All Downloads and Uploads are Successfully Done.")
        );
        RESPONSES.put(
            GracefulShutdownService.Result.TIMEOUT,
            new ResourceResponse(REQUEST_TIMEOUT, "[Warning] There were Some Downloads or Uploads that Haven't been Finished.")
        );
        RESPONSES.put(
            GracefulShutdownService.Result.ERROR,
            new ResourceResponse(INTERNAL_SERVER_ERROR, "[Error] Server error while shutdown.")
        );
    }

    private final GracefulShutdownService gracefulShutdownService;

    @GET
    @Path("preStop")
    @Produces(MediaType.APPLICATION_JSON)
    public Response preStop(@Context HttpServletRequest httpRequest) {
        String localAddr = httpRequest.getLocalAddr();
        String remoteAddr = httpRequest.getRemoteAddr();
        log.info("Remote address {}, local address {}", remoteAddr, localAddr);
        boolean requestFromLocalHost = localAddr == null || localAddr.equals(remoteAddr);
        if (!requestFromLocalHost) {
            log.warn("preStop hook endpoint accessed from wrong host");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Blocks the request thread until the service returns, so the hook's reply is sent only
        // after waiting ends.
        GracefulShutdownService.Result result = gracefulShutdownService.waitProcessesCompletion();

        ResourceResponse response = RESPONSES.get(result);
        // Example: COMPLETED yields 200 with the success text, then " Terminating Artifactory" and
        // a newline.
        return Response.status(response.status()).entity(response.entity() + " Terminating Artifactory\n").build();
    }

}
