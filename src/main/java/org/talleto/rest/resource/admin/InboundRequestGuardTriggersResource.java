/*
 * REST endpoints under system/inboundRequestGuardTriggers that read and replace the inbound
 * request guard trigger settings held by InboundRequestGuardService. Both GET and PUT first check
 * AolService.isDashboardUser and throw ForbiddenException for anyone else, before touching the
 * service.
 */
package org.talleto.rest.resource.admin;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;

import org.talleto.aol.AolService;
import org.talleto.exception.http.BadRequestException;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.request.guard.InboundRequestGuardService;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.springframework.stereotype.Component;

@Component
@Path("system/inboundRequestGuardTriggers")
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"aolService", "guardService"})}))
public class InboundRequestGuardTriggersResource {

    private final AolService aolService;
    private final InboundRequestGuardService guardService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can view inbound request guard triggers");
        }
        return Response.ok(guardService.getInboundRequestGuardTriggersConfig()).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(InboundRequestGuardTriggersConfig triggers) {
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can modify inbound request guard triggers");
        }
        // Validation failures reported by updateTriggers as IllegalArgumentException are rethrown
        // as BadRequestException with the same message and cause, so the caller sees the service's
        // reason for rejecting the triggers.
        try {
            guardService.updateTriggers(triggers);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        // The body is re-read from the service after the update rather than echoing the request,
        // so it shows the stored config.
        return Response.ok(guardService.getInboundRequestGuardTriggersConfig()).build();
    }

}
