/*
 * REST endpoints under system/remoteRepoOfflineTriggers that read and replace the remote
 * repository offline trigger settings held by RemoteRepoOfflineGuardService. Each handler starts
 * with the same dashboard-user check through AolService and throws ForbiddenException when it
 * fails, so the service is never reached by other users.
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
import org.talleto.exception.http.ForbiddenException;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.springframework.stereotype.Component;

@Component
@Path("system/remoteRepoOfflineTriggers")
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"aolService", "offlineGuardService"})}))
public class RemoteRepoOfflineTriggersResource {

    private final AolService aolService;
    private final RemoteRepoOfflineGuardService offlineGuardService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can view remote repo offline triggers");
        }
        return Response.ok(offlineGuardService.getRemoteRepoOfflineGuardTriggersConfig()).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(RemoteRepoOfflineTriggersConfig triggers) {
        if (!aolService.isDashboardUser()) {
            throw new ForbiddenException("Only dashboard users can modify remote repo offline triggers");
        }
        // Any exception thrown by updateTriggers propagates unchanged. On success the response is
        // the config fetched again from the service, not the submitted object.
        offlineGuardService.updateTriggers(triggers);
        return Response.ok(offlineGuardService.getRemoteRepoOfflineGuardTriggersConfig()).build();
    }

}
