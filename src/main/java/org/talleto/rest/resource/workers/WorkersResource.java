/*
 * Serves GET /v1/workers/events to users and admins. On each call it looks up the workers addon
 * from the AddonsManager and returns the addon's available events as a JSON list built by
 * WorkersEventsResponseBuilder.
 */
package org.talleto.rest.resource.workers;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.worker.WorkerEventsModel;
import org.talleto.addon.worker.WorkersAddon;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/workers")
@RolesAllowed({"user", "admin"})
public class WorkersResource {

    @Autowired
    private AddonsManager addonsManager;

    @GET
    @Path("/events")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorkers() {

        // The addon is resolved on every request rather than held in a field.
        WorkersAddon workersAddon = addonsManager.addonByType(WorkersAddon.class);
        List<WorkerEventsModel> workerEvents = workersAddon.getAvailableEvents();
        return new WorkersEventsResponseBuilder().buildResponse(workerEvents);
    }
}
