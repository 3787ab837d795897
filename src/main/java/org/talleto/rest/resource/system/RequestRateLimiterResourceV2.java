/*
 * Serves the v2/system/request_rate_limiter configuration endpoints for admins, with GET, POST and
 * DELETE on config. It does not extend RateLimiterResource: it works with
 * IRequestRateLimiterService and IRateLimiterConfig and returns fixed message texts. Each handler
 * runs the dashboard-user check and then one service call. Any exception from either step is
 * logged and returned as 400 with its message.
 */
package org.talleto.rest.resource.system;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.activity.ActivityDetails;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.util.AolUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("v2/system/request_rate_limiter")
@RolesAllowed("admin")
@ActivityDetails(group = "manage")
@Slf4j
public class RequestRateLimiterResourceV2 {

    /**
     * Complete fixed sentences, unlike the base class's suffixes that are appended to a name.
     */
    static final String RL_UPDATED_SUCCESSFULLY = "Request rate limiter configuration was updated successfully";
    static final String RL_DELETED_SUCCESSFULLY = "Request rate limiter configuration was deleted successfully";

    private final IRequestRateLimiterService rrlService;

    @Autowired
    RequestRateLimiterResourceV2(IRequestRateLimiterService rrlService) {
        this.rrlService = rrlService;
    }

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig() {
        try {
            // The check runs inside the try, so a failed dashboard-user check is also logged and
            // answered as 400 with its message.
            AolUtils.assertDashboardUser();
            return Response.ok().entity(rrlService.getConfig()).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    @POST
    @Path("config")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postConfig(IRateLimiterConfig rlConfig) {
        try {
            AolUtils.assertDashboardUser();
            // If updateConfig throws, no success text is sent; the exception's message comes back
            // as 400.
            rrlService.updateConfig(rlConfig);
            return Response.ok().entity(RL_UPDATED_SUCCESSFULLY).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    @DELETE
    @Path("config")
    public Response deleteConfig() {
        try {
            AolUtils.assertDashboardUser();
            // The fixed success text is returned only when deleteConfig returns without throwing.
            rrlService.deleteConfig();
            return Response.ok().entity(RL_DELETED_SUCCESSFULLY).build();
        } catch (Exception e) {
            return buildBadResponse(e);
        }
    }

    private static Response buildBadResponse(Exception e) {
        // The exception is the last argument, so SLF4J logs its stack trace at info level.
        log.info("Failed to get rate limiter configuration: ", e);
        return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
    }
}
