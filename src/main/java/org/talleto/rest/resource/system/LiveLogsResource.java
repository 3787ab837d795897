/*
 * Admin REST endpoints for live logs: one returns the live-logs configuration and the other
 * returns data for a chosen log from a given position. Access checks are left to LiveLogsService,
 * which each method calls before reading anything.
 */
package org.talleto.rest.resource.system;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.activity.ActivityDetails;
import org.talleto.livelogs.LiveLogsService;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("system/logs")
@RolesAllowed("admin")
@AllowedPermissionScope("system:livelogs:r")
@ActivityDetails(group = "manage")
public class LiveLogsResource {
    private final LiveLogsService liveLogsService;

    @Autowired
    public LiveLogsResource(LiveLogsService liveLogsService) {
        this.liveLogsService = liveLogsService;
    }

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLogConfig() {
        // Fails the request when the live-logs feature is off, before any configuration is read.
        liveLogsService.assertLiveLogsFeatureIsEnabled();
        return Response.ok().entity(liveLogsService.getLiveLogsConfig()).build();
    }

    @GET
    @Path("data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLogData(@QueryParam("id") String selectedLog, @QueryParam("file_size") long lastPointer) {
        // Validates the selected log id before data is fetched for it.
        liveLogsService.assertCanGetLogData(selectedLog);
        return Response.ok().entity(liveLogsService.getLiveLogsData(selectedLog, lastPointer)).build();
    }
}
