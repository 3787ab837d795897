/*
 * REST endpoints for an admin to inspect and manage failed binary tasks of federated repositories,
 * and to switch binary tasks to use RTFS or read that setting's state. The failure endpoints check
 * that repoKey is not blank, then pass the call to a FederatedBinaryTasksService obtained from the
 * proxy on every request. They map a BadRequestException to 400 where they catch it, and any other
 * exception to 500 with a fixed message. The RTFS endpoints read and update feature state through
 * FederatedRepoService and return it as a FeatureStateResponse.
 */
package org.talleto.rest.resource.federation;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.common.ConstantValues;
import org.talleto.federation.FederatedBinaryTasksService;
import org.talleto.federation.FederatedRepoService;
import org.talleto.federation.FederationServiceProxy;
import org.talleto.rest.exception.BadRequestException;
import org.jfrog.common.ExceptionLogUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("federation/binaries")
@RolesAllowed({"admin"})
public class FederatedBinaryTasksResource {
    private static final Logger log = LoggerFactory.getLogger(FederatedBinaryTasksResource.class);

    // Injected per request by JAX-RS; only isRtfsBinaryTasksEnabled reads it, to log the request
    // URI.
    @Context
    HttpServletRequest httpRequest;

    private static final String REPO_KEY_ERR_MESSAGE = "Parameter repoKey is not provided";
    private final FederationServiceProxy<FederatedBinaryTasksService> federatedBinariesTasksServiceProxy;
    private final FederatedRepoService federatedRepoService;

    @Autowired
    public FederatedBinaryTasksResource(
            @Qualifier("federatedBinariesTasksServiceProxy") FederationServiceProxy<FederatedBinaryTasksService> serviceProxy
            , FederatedRepoService federatedRepoService) {
        this.federatedBinariesTasksServiceProxy = serviceProxy;
        this.federatedRepoService = federatedRepoService;
    }

    // Asks the proxy for the service on every call rather than caching it in a field, so each
    // request uses whatever the proxy returns at that moment.
    private FederatedBinaryTasksService getService() {
        return this.federatedBinariesTasksServiceProxy.getService();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("failures/list")
    public Response list(@QueryParam("repoKey") String repoKey,
                         @QueryParam("limit") Integer limit,
                         @QueryParam("page") Integer page) {
        // isBlank also rejects whitespace, so repoKey="  " gets 400 just like a missing parameter.
        if (StringUtils.isBlank(repoKey)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(REPO_KEY_ERR_MESSAGE).build();
        }
        try {
            return Response.status(HttpStatus.SC_OK).entity(getService().getFailingTasks(repoKey, limit, page)).build();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, String.format("Retrieval of failed tasks for federated repo %s has failed", repoKey), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity(String.format("Retrieval of failed tasks for federated repo %s has failed", repoKey)).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("failures/replay")
    public Response replayTasks(@QueryParam("repoKey") String repoKey,
                                @QueryParam("sha1") String sha1) {
        if (StringUtils.isBlank(repoKey)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(REPO_KEY_ERR_MESSAGE).build();
        }
        try {
            int count = getService().replayTasks(repoKey, sha1);
            return Response.status(Response.Status.OK).entity(new FetchFailuresReplayResult(count)).build();
        } catch (BadRequestException e) {
            log.warn("Couldn't replay failed tasks for federated repo {}: {}", repoKey, e.getMessage());
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Unable to replay tasks: " + e.getMessage()).build();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, String.format("Replaying of failed tasks for federated repo %s has failed", repoKey), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity(String.format("Replaying of failed tasks for federated repo %s has failed", repoKey)).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("failures/delete")
    public Response deleteTasks(@QueryParam("repoKey") String repoKey,
                                @QueryParam("sha1") String sha1) {
        if (StringUtils.isBlank(repoKey)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(REPO_KEY_ERR_MESSAGE).build();
        }
        try {
            int count = getService().deleteRepoFailedTasksByBinary(repoKey, sha1);
            return Response.status(Response.Status.OK).entity(new FetchFailuresDeleteResult(count)).build();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, String.format("Deletion of failed tasks for federated repo %s has failed", repoKey), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity(String.format("Deletion of failed tasks for federated repo %s has failed", repoKey)).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("tasks/{repoKey}")
    public Response tasksInfo(@PathParam("repoKey") String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(REPO_KEY_ERR_MESSAGE).build();
        }
        try {
            return Response.status(HttpStatus.SC_OK).entity(getService().getBinariesTasksInfo(repoKey)).build();
        } catch (BadRequestException e) {
            log.warn("Couldn't retrieve tasks info for federated repo {}: {}", repoKey, e.getMessage());
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Unable to get tasks count: " + e.getMessage()).build();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, String.format("Retrieval of tasks info for federated repo %s has failed", repoKey), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity(String.format("Retrieval of tasks info for federated repo %s has failed", repoKey)).build();
        }
    }

    @VisibleForTesting
    public record FetchFailuresReplayResult(int replayTasks) { }
    @VisibleForTesting
    public record FetchFailuresDeleteResult(int deletedTasks) { }

    @VisibleForTesting
    public record ErrorResult(String message, String reason) { }
    @VisibleForTesting
    public record FeatureStateResponse(boolean enabled, boolean active) { }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("rtfs")
    @RolesAllowed({"admin", "ha"})
    public Response switchRtfsBinaryTasks(@QueryParam("enable") boolean enable) {
        log.debug("Received a request to {} binary tasks using RTFS...", enable ? "enable" : "disable");
        try {
            // Only enabling is blocked until migration to RTFS is over; disabling is always
            // allowed.
            if (enable && !federatedRepoService.isMigrationOver()) {
                log.error("An attempt to enable Binary Tasks v2 failed since migration to RTFS is not over yet");
                ErrorResult error = new ErrorResult("Failed enabling Binary Tasks v2", "Migration to RTFS is not over yet");
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(error).build();
            }
            federatedRepoService.updateBinaryTasksFeatureStatus(enable);
            log.info("Binary tasks is {}set to use RTFS", enable ? "" : "no longer ");

            // Read after the update, so it can differ from enable until a restart. For example,
            // enable=true with active=false logs "inactive, restart to activate!", and
            // enable=false with active=true logs "active, restart to deactivate!".
            boolean active = federatedRepoService.isFederatedBinaryProviderV2Active();

            String inactiveMsg = "inactive".transform(s -> enable ? s + ", restart to activate!" : s);
            String activeMsg = "active".transform(s -> !enable ? s + ", restart to deactivate!" : s);
            log.info("Federated binary tasks provider V2 is {}", active ? activeMsg : inactiveMsg);
            // The enabled field echoes the requested value rather than re-reading the stored
            // status.
            return Response.ok().entity(new FeatureStateResponse(enable, active)).build();
        } catch (Exception e) {
            String errorMsg = "Failed processing request to %s binary tasks using RTFS".formatted(enable ? "enable" : "disable");
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
        }
        // Reached only when the try block threw, giving a 500 with no body.
        return Response.serverError().build();
    }

    @GET
    @Path("rtfs")
    @RolesAllowed({"admin", "ha"})
    public Response isRtfsBinaryTasksEnabled() {
        log.debug("Received request to get binary tasks feature status from: {}", httpRequest.getRequestURI());
        try {
            // If the forced constant is true, enabled is reported as true whatever the stored
            // status, and the service is not queried for it.
            boolean enabled = ConstantValues.federatedForceLoadFederatedProviderV2ForTestDefault.getBoolean() ||
                    federatedRepoService.isBinaryTasksEnabled();
            boolean active = federatedRepoService.isFederatedBinaryProviderV2Active();
            FeatureStateResponse response = new FeatureStateResponse(enabled, active);
            return Response.ok().entity(response).build();
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Failed to get binary tasks feature status", e);
        }
        return Response.serverError().build();
    }
}
