/*
 * Lets dashboard users read the current Load Healer mode and set a mode that reverts after a
 * bounded number of minutes. A POST turns the requested duration into a revert instant and passes
 * the mode name and that instant to LoadHealerService. The service's ModeUpdateResult decides
 * whether the reply reports a change or an unchanged mode.
 */
package org.talleto.rest.resource.system;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.aol.AolService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.throttling.lh.mode.ModeUpdateResult;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("system/loadhealer")
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"aolService", "loadHealerService"})))
public class LoadHealerResource {

    private final AolService aolService;
    private final LoadHealerService loadHealerService;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setMode(LoadHealerModeRequest request) {
        // The dashboard check precedes body validation, so a non-dashboard user gets 403 even for
        // a missing or empty body.
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can modify Load Healer mode");
        }

        if (request == null || request.mode() == null) {
            throw new BadRequestException("Mode is required");
        }

        // Duration comes already clamped by the request record, so, for example, 60 minutes gives
        // a revert time one hour after now.
        Instant revertAt = Instant.now().plus(request.durationMinutes(), ChronoUnit.MINUTES);
        ModeUpdateResult result = loadHealerService.updateMode(request.mode().name(), revertAt);

        // The reply quotes result.revertAt() rather than the computed instant, so an unchanged
        // mode reports the revert time the service returns.
        String message = result.changed()
                ? "Load Healer mode updated to %s for %d minutes (reverts at %s)".formatted(request.mode().name(), request.durationMinutes(), result.revertAt())
                : "Load Healer mode is already %s (reverts at %s)".formatted(request.mode().name(), result.revertAt());

        return Response.ok().entity(message).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMode() {
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can view Load Healer mode");
        }

        // The mode is returned as the service's string, wrapped so the JSON has a "mode" field.
        String currentMode = loadHealerService.getCurrentMode();
        LoadHealerModeResponse response = new LoadHealerModeResponse(currentMode);
        return Response.ok().entity(response).build();
    }

    /**
     * Response model for GET /system/loadhealer
     */
    record LoadHealerModeResponse(String mode) {}
}
