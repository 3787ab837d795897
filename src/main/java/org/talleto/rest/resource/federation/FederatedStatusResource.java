/*
 * Serves admin-only GET endpoints under federation/status that report federation health, split
 * into two families gated in opposite directions by federatedRepoService.isMigrationOver(). While
 * that flag is false, the monitoring endpoints (mirror lag, unavailable mirrors, JPD status and
 * per-repo status) run, but only once the event-table repo-key migration has finished. While it is
 * true, those endpoints answer 405, and the state endpoints (stateList, stateSummary,
 * connectionStates and repoState binaries) run instead, most of them also requiring a non-blank
 * federated repo base URL. Each endpoint wraps one FederatedStatusService call in a JSON Response.
 * The protected per-repo methods take a v2 flag so FederatedStatusResourceV2 can reuse them.
 */
package org.talleto.rest.resource.federation;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.event.migration.EventTableRepoKeyMigrationImpl;
import org.talleto.federation.FederatedArtifactsStatusInfo;
import org.talleto.federation.FederatedMirrorEventsStatusInfo;
import org.talleto.federation.FederatedRepoService;
import org.talleto.federation.FederatedRepoStatusInfo;
import org.talleto.federation.FederatedStatusService;
import org.talleto.federation.JpdFederationStatus;
import org.talleto.federation.MirrorLagInfo;
import org.talleto.federation.UnavailableMirrorInfo;
import org.talleto.repo.ConnectionStatesRtfsResponse;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.StateListRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.jfrog.common.StringList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Federated Artifactory V1 status rest API
 */
@Path("federation/status")
@RolesAllowed("admin")
@Scope("prototype")
@Component
@Slf4j
public class FederatedStatusResource {

    /**
     * Name of the optional query parameter read by getMirrorsLag.
     */
    private static final String THRESHOLD_TIME_IN_MS = "thresholdTimeInMs";
    protected FederatedStatusService federatedStatusService;
    protected InternalRepositoryService internalRepositoryService;
    protected EventTableRepoKeyMigrationImpl eventTableRepoKeyMigrationImpl;
    protected FederatedRepoService federatedRepoService;
    protected SecurityService securityService;
    /**
     * MIRRORS and BINARIES are the only federatedKey path values getFederatedRepoStatusByFedKey
     * accepts; any other value gets a 400.
     */
    static final String MIRRORS = "mirrors";
    static final String BINARIES = "binaries";

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    public void setService(FederatedStatusService service) {
        this.federatedStatusService = service;
    }

    @Autowired
    public void setInternalRepositoryService(InternalRepositoryService internalRepositoryService) {
        this.internalRepositoryService = internalRepositoryService;
    }

    @Autowired
    public void setEventTableRepoKeyMigrationImpl(EventTableRepoKeyMigrationImpl eventTableRepoKeyMigrationImpl) {
        this.eventTableRepoKeyMigrationImpl = eventTableRepoKeyMigrationImpl;
    }

    @Autowired
    public void setFederatedRepoService(FederatedRepoService federatedRepoService) {
        this.federatedRepoService = federatedRepoService;
    }

    /**
     * @param thresholdTimeInMs minimal lag time in milliseconds to collect
     * @return lag info of the relevant mirrors.<br>
     * Note: This API is not designed for RTFS
     */
    @GET
    @Path("mirrorsLag")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMirrorsLag(@QueryParam(THRESHOLD_TIME_IN_MS) Long thresholdTimeInMs) {
        // The state check runs first, so when RTFS is enabled the caller gets 405 even if the
        // event-table migration is still running. Only after that does an unfinished migration
        // give 500.
        if(federatedRepoService.isMigrationOver()){
            return getBlockedResponseWhenRtfsIsEnabled("get mirrors lag");
        }
        if(!eventTableRepoKeyMigrationImpl.getIfEventTableRepoKeyMigrationFinished()) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Monitoring is unavailable, migration in progress").build();
        }
        // When the query parameter is absent, JAX-RS binds the Long wrapper as null, and that null
        // is passed to the service unchanged.
        List<MirrorLagInfo> mirrorLagInfos = federatedStatusService.getMirrorsLagWithThreshold(thresholdTimeInMs);
        // Only the number of entries is logged, not their contents.
        log.debug("Returning lag of #{}", mirrorLagInfos.size());
        return Response.status(HttpStatus.SC_OK).entity(mirrorLagInfos).build();
    }

    /**
     * Return list of mirror which are not sync.
     * choose only the mirrors which their status = unavailable or provided status is different then current
     * @return List of unsync mirrors
     * Note: This API is not designed for RTFS
     */
    @GET
    @Path("unavailableMirrors")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUnavailableMirrors() {
        if(federatedRepoService.isMigrationOver()){
            return getBlockedResponseWhenRtfsIsEnabled("get unavailable mirrors");
        }
        if(!eventTableRepoKeyMigrationImpl.getIfEventTableRepoKeyMigrationFinished()) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Monitoring is unavailable, migration in progress").build();
        }
        List<UnavailableMirrorInfo> notSyncMirrors = federatedStatusService.getUnavailableMirrorsByTypeAndDifferentProvidedStatus();
        return Response.status(HttpStatus.SC_OK).entity(notSyncMirrors).build();
    }

    /**
     * The v1 path delegates with v2 false; FederatedStatusResourceV2 calls the same protected
     * method with true.
     */
    @GET
    @Path("repo/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFederatedRepoStatus(@PathParam("repoKey") String repoKey) {
        return getFederatedRepoStatus(repoKey, false);
    }

    @GET
    @Path("repo/{repoKey}/{federatedKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFederatedRepoStatusByFedKey(@PathParam("repoKey") String repoKey,
                                                   @PathParam("federatedKey") String federatedKey) {
        return getFederatedRepoStatusByFedKey(repoKey, federatedKey, false);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_JPD_STATUS)
    public Response getJpdFederationStatus() {
        if(federatedRepoService.isMigrationOver()){
            return getBlockedResponseWhenRtfsIsEnabled("get jpd federation status");
        }
        if(!eventTableRepoKeyMigrationImpl.getIfEventTableRepoKeyMigrationFinished()) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Monitoring is unavailable, migration in progress").build();
        }
        JpdFederationStatus jpdFederationStatus = federatedStatusService.getCurrentJpdFederationStatus();
        return Response.status(HttpStatus.SC_OK).entity(jpdFederationStatus).build();
    }

    @GET
    @Path("stateList")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStateList(@QueryParam("status") StringList statuses) {
        try {
            // The gate is the inverse of the monitoring endpoints: this state endpoint needs
            // isMigrationOver() to be true and otherwise answers 405.
            if (!federatedRepoService.isMigrationOver()) {
                log.error("Could not get state list as RTFS is not enabled");
                return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("Could not get state list as RTFS is not enabled").build();
            }
            // isBaseUrlConfigured reads the central config on every call, so a base URL change
            // takes effect on the next request.
            if (isBaseUrlConfigured()) {
                return Response.status(HttpStatus.SC_OK).entity(federatedStatusService.getFederationStateList(statuses)).build();
            } else {
                log.debug("Skipping stateList: base URL is not configured");
                // With no base URL the body is still a StateListRtfsResponse, here with an empty
                // federations list, so the 400 body has the same shape as a success.
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(StateListRtfsResponse.builder().federations(List.of()).build()).build();
            }
        } catch (BadRequestException e) {
            // Only BadRequestException is turned into a 400 with its message; any other exception
            // leaves this method uncaught.
            final var errorMessage = String.format("Failed to get federation state list due to: %s", e.getMessage());
            log.error(errorMessage, e.getMessage());
            log.debug("Failed to get federation state list due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
    }

    @GET
    @Path("stateSummary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStateSummary() {
        try {
            if (!federatedRepoService.isMigrationOver()) {
                log.error("Could not get state summary as RTFS is not enabled");
                return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("Could not get state summary as RTFS is not enabled").build();
            }
            if (isBaseUrlConfigured()) {
                return Response.status(HttpStatus.SC_OK).entity(federatedStatusService.getFederationSummary()).build();
            } else {
                log.debug("Skipping stateSummary: base URL is not configured");
                // The eight counters are all zero, keeping the success body's shape while the
                // status is 400.
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(StateSummaryRtfsResponse.builder()
                        .federationStates(new StateSummaryRtfsResponse.FederationStates(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L))
                        .build()).build();
            }
        } catch (BadRequestException e) {
            final var errorMessage = String.format("Failed to get federation state summary due to: %s", e.getMessage());
            log.error(errorMessage, e.getMessage());
            log.debug("Failed to get federation state summary due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
    }

    @GET
    @Path("connectionStates/{repoKey}")
    @RolesAllowed({"user", "admin"})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConnectionStates(@PathParam("repoKey") String repoKey) {
        try {
            if (!securityService.isProjectAdmin(RepoPathFactory.create(repoKey))) {
                throw new AuthorizationRestException();
            }
            if (!federatedRepoService.isMigrationOver()) {
                log.error("Could not get connection states for {} as RTFS is not enabled", repoKey);
                return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("Could not get connection states for " + repoKey + " as RTFS is not enabled").build();
            }
            if (isBaseUrlConfigured()) {
                return Response.status(HttpStatus.SC_OK).entity(federatedStatusService.getConnectionStates(repoKey)).build();
            } else {
                log.debug("Skipping connectionStates for {}: base URL is not configured", repoKey);
                // When no base URL is set, the 400 body is a ConnectionStatesRtfsResponse with an
                // empty list.
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(new ConnectionStatesRtfsResponse(List.of())).build();
            }
        } catch (BadRequestException e) {
            final var errorMessage = String.format("Failed to get connection states for %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, e.getMessage());
            log.debug("Failed to get connection states for {} due to:", repoKey, e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
    }

    /**
     * Unlike the other state endpoints, this one has no base-URL check. remoteUrl is an optional
     * query parameter and is null when absent.
     */
    @GET
    @Path("repoState/{repoKey}/binaries/")
    @RolesAllowed({"user", "admin"})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepoBinariesState(@PathParam("repoKey") String repoKey, @QueryParam("url") String remoteUrl) {
        try {
            if (!securityService.isProjectAdmin(RepoPathFactory.create(repoKey))) {
                throw new AuthorizationRestException();
            }
            if (!federatedRepoService.isMigrationOver()) {
                log.error("Could not get repo binaries state for {} as RTFS is not enabled", repoKey);
                return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("Could not get repo binaries state for " + repoKey + " as RTFS is not enabled").build();
            }
            // Both repoKey and remoteUrl are passed to the service as received.
            return Response.status(HttpStatus.SC_OK).entity(federatedStatusService.getRepoBinariesState(repoKey, remoteUrl)).build();
        } catch (BadRequestException e) {
            final var errorMessage = String.format("Could not get repo binaries state for %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, e.getMessage());
            log.debug("Could not get repo binaries state for {} due to:", repoKey, e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
    }

    /**
     * Builds the shared 405 reply for monitoring endpoints called while RTFS is enabled. For
     * example, apiName "get mirrors lag" yields the body "RTFS is enabled therefore get mirrors
     * lag is not allowed", and the same text is logged at warn.
     */
    private static Response getBlockedResponseWhenRtfsIsEnabled(String apiName) {
        log.warn("RTFS is enabled therefore " + apiName + " is not allowed");
        return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("RTFS is enabled therefore " + apiName + " is not allowed").build();
    }

    private boolean isBaseUrlConfigured() {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        // A null, empty or whitespace-only value counts as not configured.
        return StringUtils.isNotBlank(descriptor.getFederatedRepoUrlBaseOrDefault());
    }

    /**
     * Steps run in a fixed order: the state check gives 405, an unknown or non-federated repo
     * throws NotFoundException, an unfinished event-table migration gives 500, and otherwise the
     * status is fetched with the v2 flag.
     */
    protected Response getFederatedRepoStatus(String repoKey, boolean v2) {
        if(federatedRepoService.isMigrationOver()){
            return getBlockedResponseWhenRtfsIsEnabled("get repo status");
        }
        // The timestamp is taken before the checks run and is passed to the service as the
        // request's reference time.
        long currentTime = System.currentTimeMillis();
        // Unlike the other failures, which are returned as responses, a missing descriptor is
        // thrown as NotFoundException and leaves this method.
        if (internalRepositoryService.localFederatedOrCachedRepoDescriptorByKey(repoKey) == null) {
            // repository is not federated (or doesn't exist)
            throw new NotFoundException(String.format("Repo key: %s not found", repoKey));
        }
        if(!eventTableRepoKeyMigrationImpl.getIfEventTableRepoKeyMigrationFinished()) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Monitoring is unavailable, migration in progress").build();
        }
        FederatedRepoStatusInfo federatedRepoStatusInfo = federatedStatusService.getFederatedRepoStatus(repoKey, currentTime, v2);
        return Response.status(HttpStatus.SC_OK).entity(federatedRepoStatusInfo).build();
    }

    protected Response getFederatedRepoStatusByFedKey(String repoKey, String federatedKey, boolean isV2) {
        if (federatedRepoService.isMigrationOver()) {
            return getBlockedResponseWhenRtfsIsEnabled("get federated repo status by federated key");
        }
        long currentTime = System.currentTimeMillis();
        if (internalRepositoryService.localFederatedOrCachedRepoDescriptorByKey(repoKey) == null) {
            // repository is not federated (or doesn't exist)
            throw new NotFoundException(String.format("Repo key: %s not found", repoKey));
        }
        if (!eventTableRepoKeyMigrationImpl.getIfEventTableRepoKeyMigrationFinished()) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Monitoring is unavailable, migration in progress").build();
        }
        // The comparison is exact and case-sensitive, so "Mirrors" falls through to the 400
        // branch.
        if (federatedKey.equals(MIRRORS)) {
            FederatedMirrorEventsStatusInfo federatedMirrorEventsStatusInfo = federatedStatusService.getFederatedMirrorEventsStatus(repoKey, currentTime, isV2);
            return Response.status(HttpStatus.SC_OK).entity(federatedMirrorEventsStatusInfo).build();
        } else if (federatedKey.equals(BINARIES)) {
            // The binaries branch uses neither currentTime nor isV2, so v1 and v2 return the same
            // result for it.
            FederatedArtifactsStatusInfo federatedArtifactsRepoStatus = federatedStatusService.getFederatedArtifactsRepoStatus(repoKey);
            return Response.status(HttpStatus.SC_OK).entity(federatedArtifactsRepoStatus).build();
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Could not get repo status invalid url").build();
        }
    }
}
