/*
 * Base for rate limiter configuration endpoints, with GET, POST and DELETE on config, each
 * delegating to the IRateLimiterConfigService passed in by the subclass. Each handler runs the
 * dashboard-user check first and then calls the service. Any exception from either step becomes a
 * 400 carrying the exception's message, through buildBadResponse. Subclasses supply the
 * class-level path and getName, which is joined with the constants below to form the success
 * texts.
 */
package org.talleto.rest.resource.system;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.service.IRateLimiterConfigService;
import org.talleto.util.AolUtils;

@Slf4j
public abstract class RateLimiterResource {

    /**
     * Starts with a space so that getName() plus this reads as one sentence.
     */
    static final String RL_UPDATED_SUCCESSFULLY = " configuration was updated successfully";
    static final String RL_DELETED_SUCCESSFULLY = " configuration was deleted successfully";
    private final IRateLimiterConfigService rlService;

    RateLimiterResource(IRateLimiterConfigService rlService) {
        this.rlService = rlService;
    }

    /**
     * Display name of the rate limiter, used as the prefix of the response messages.
     */
    abstract String getName();

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig() {
        try {
            // Inside the try, so a failed dashboard-user check is also answered as 400 rather than
            // propagating.
            AolUtils.assertDashboardUser();
            return Response.ok().entity(rlService.getConfig()).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    @POST
    @Path("config")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postConfig(RateLimiterConfig rlConfig) {
        try {
            AolUtils.assertDashboardUser();
            rlService.updateConfig(rlConfig);
            return Response.ok().entity(getName() + RL_UPDATED_SUCCESSFULLY).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    @DELETE
    @Path("config")
    public Response deleteConfig() {
        try {
            AolUtils.assertDashboardUser();
            rlService.deleteConfig();
            return Response.ok().entity(getName() + RL_DELETED_SUCCESSFULLY).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    private static Response buildBadResponse(Exception e) {
        // Logged at debug with the stack trace; the caller receives only the message.
        log.debug("Failed to get rate limiter configuration: ", e);
        return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
    }
}
