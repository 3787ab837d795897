/*
 * Exposes federation operations as a JAX-RS resource under "federation": each endpoint hands its
 * path, query and body values to FederatedRepoService or FederatedFullSyncRepoService and turns
 * their checked exceptions into an HTTP status with a text message. Spring injects the services
 * through setters, and JAX-RS supplies the current HttpServletRequest, whose headers feed
 * validation, full sync link building and the migration-tool gate. Dry full sync results come back
 * as links built from DRY_FULL_SYNC_RESULT_API_PATH, which point at getDryFullSyncComparisonFile;
 * that endpoint streams the file through downloadDryFullSyncComparisonFile as the system user.
 * Endpoints that change RTFS or migration state run allowOnlyMigrationToolCalls before the service
 * call unless the request is flagged internal.
 */
package org.talleto.rest.resource.federation;

import com.github.zafarkhaja.semver.Version;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.activity.ActivityDetails;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.federation.FederatedRequestCustomContext;
import org.talleto.entitlement.EntitlementType;
import org.talleto.exceptions.HaFederationPropagationException;
import org.talleto.federation.DryFullSyncException;
import org.talleto.federation.FederatedFullSyncRepoService;
import org.talleto.federation.FederatedRepoService;
import org.talleto.federation.FullSyncException;
import org.talleto.federation.GridTopologyChangeType;
import org.talleto.federation.exceptions.BinariesTaskException;
import org.talleto.federation.exceptions.FederatedRemoteMembersUpdateException;
import org.talleto.model.QueuePosition;
import org.talleto.repo.ArtifactoryFederationServiceException;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.FederationPriorityUpdateRtfsResponse;
import org.talleto.repo.FullSyncRtfsResponse;
import org.talleto.repo.RepoDetails;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.RepoPriority;
import org.talleto.repo.UrlReposDetails;
import org.talleto.repo.system.SystemRepos;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.RestException;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.FileService;
import org.talleto.util.EdgeUtils;
import org.talleto.util.HttpUtils;
import org.talleto.util.bundles.BundleConfigurationUtil;
import org.jfrog.common.JsonUtils;
import org.jfrog.rtfs.dto.member.FederatedConfigInfo;
import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.member.MirrorMemberInfo;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.jfrog.rtfs.dto.properties.NodePath;
import org.jfrog.rtfs.dto.queue.QueueState;
import org.jfrog.rtfs.dto.sync.SaveFileResponse;
import org.jfrog.rtfs.dto.tasks.TaskRequest;
import org.jfrog.rtfs.module.member.MemberRemovalResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@Scope("prototype")
@Path("federation")
@RolesAllowed("admin")
@ActivityDetails(group = "manage", customPackageType = "_federation")
public class FederatedRepoResource {
    private static final Logger log = LoggerFactory.getLogger(FederatedRepoResource.class);
    /**
     * Relative path placed after the client base URL in triggerFullSync. Its last segments match
     * this resource's "federation" path and the "compareResult/{fileName}" endpoint, so the links
     * handed to users lead back to getDryFullSyncComparisonFile.
     */
    private static final String DRY_FULL_SYNC_RESULT_API_PATH = "api/federation/compareResult";
    @VisibleForTesting
    public static final String MIGRATION_TOOL_USER_AGENT = "rtfs_migration_tool";
    @VisibleForTesting
    public static final Version MIN_SUPPORTED_MIGRATION_TOOL_VERSION = Version.of(2, 3);
    /**
     * Injected per request by JAX-RS. validate, fullSync, rtfsStatus and
     * allowOnlyMigrationToolCalls read it; no other endpoint does.
     */
    @Context
    HttpServletRequest httpRequest;
    private FederatedRepoService federatedRepoService;
    private FileService fileService;
    private FederatedFullSyncRepoService federatedFullSyncRepoService;
    private SecurityService securityService;
    private DownloadService downloadService;
    /**
     * Request-scoped flags. Only forceRemoveMember writes to it, and it always clears it in a
     * finally block.
     */
    private FederatedRequestCustomContext federatedRequestCustomContext;

    @Autowired
    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    @Autowired
    public void setFederatedRequestCustomContext(FederatedRequestCustomContext federatedRequestCustomContext) {
        this.federatedRequestCustomContext = federatedRequestCustomContext;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    /**
     * Injects the main federation service. Most endpoints delegate to it.
     */
    @Autowired
    public void setService(FederatedRepoService federatedRepoService) {
        this.federatedRepoService = federatedRepoService;
    }

    @Autowired
    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Autowired
    public void setFederatedFullSyncRepoService(FederatedFullSyncRepoService federatedFullSyncRepoService) {
        this.federatedFullSyncRepoService = federatedFullSyncRepoService;
    }

    @GET
    @Path("validate/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_VALIDATE_MIRROR)
    public Response validate(@PathParam("repoKey") String targetRepoKey,
                             @QueryParam("time") long time,
                             @QueryParam("source_repo_type") String repoType,
                             @QueryParam("source_repo_key") String sourceRepoKey,
                             @QueryParam("repos_import_in_progress") boolean reposImportInProgress,
                             @QueryParam("project_key") String projectKey) {
        try {
            // Null when the header is absent. It is passed on unchanged, and any handling of that
            // case is left to the service.
            String baseUrl = httpRequest.getHeader("X-Orig-Client-Uri");
            // parseBoolean yields true only for "true" in any letter case. A missing header, "1"
            // or "yes" all give false.
            boolean rtfsLocal = Boolean.parseBoolean(httpRequest.getHeader("RTFS-LOCAL"));
            federatedRepoService.validate(targetRepoKey, baseUrl, time, repoType, sourceRepoKey, reposImportInProgress, rtfsLocal, projectKey);
            // Success status depends on the key: a release bundles v2 repo key answers 201 and any
            // other key 200. Callers must accept both as success.
            int status = BundleConfigurationUtil.isReleaseBundlesV2RepoKey(targetRepoKey) ? HttpStatus.SC_CREATED : HttpStatus.SC_OK;
            return Response.status(status).build();
        } catch (BadRequestException e) {
            String message = "Validation of federated repository failed: " + e.getMessage();
            log.warn(message, e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(message).build();
        } catch (ConflictException e) {
            String message = "Validation of federated repository failed: " + e.getMessage();
            log.warn(message, e);
            return Response.status(HttpStatus.SC_CONFLICT).entity(message).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("repos")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_REPOSITORY_LIST)
    public Response repos() {
        try {
            List<RepoDetails> repos = federatedRepoService.getRepos();
            return Response.status(HttpStatus.SC_OK).entity(repos).build();
        } catch (BadRequestException e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Retrieval of federated repositories failed: " + e.getMessage()).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("baseUrlAndRepos")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_REPOSITORY_LIST)
    public Response baseUrlAndRepos() {
        try {
            UrlReposDetails repos = federatedRepoService.getBaseUrlAndRepos();
            return Response.status(HttpStatus.SC_OK).entity(repos).build();
        } catch (BadRequestException e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Retrieval of federated repositories failed: " + e.getMessage()).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("state")
    @RolesAllowed({"admin"})
    public Response state() {
        // State is answered only when events are not routed to RTFS. Otherwise the reply is 405
        // and getMirrorStates is never called.
        if (federatedRepoService.shouldProcessEventsToRTFS()) {
            log.warn("RTFS is enabled therefore federation state is not allowed");
            return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("RTFS is enabled therefore federation state is not allowed").build();
        }
        try {
            return Response.status(HttpStatus.SC_OK).entity(federatedRepoService.getMirrorStates()).build();
        } catch (HaFederationPropagationException e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Retrieval of federated repository states failed: " + e.getMessage()).build();
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("properties/{repoKey}")
    @RolesAllowed({"admin"})
    public Response properties(@RequestBody List<NodePath> repoPaths,
                               @PathParam("repoKey") String repoKey) {
        try {
            return Response.status(HttpStatus.SC_OK).entity(federatedRepoService.getProperties(repoPaths, repoKey)).build();
        } catch (StorageException e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity(String.format("Retrieval of properties for federated repo %s has failed: %s", repoKey, e.getMessage())).build();
        }
    }

    @GET
    @Path("property/{repoKey}/{fileName}")
    @RolesAllowed({"admin"})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    public Response fullSyncProperty(@PathParam("repoKey") String repoKey,
                                     @PathParam("fileName") String fileName) {
        try {
            return Response.status(HttpStatus.SC_OK).entity(federatedFullSyncRepoService.getFullSyncFileProperty(repoKey, fileName)).build();
        } catch (FullSyncException | StorageException e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity(String.format("Retrieval of properties for federated repo %s of artifact %s has failed: %s", repoKey, fileName, e.getMessage())).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("extendedInfo/{repoKey}")
    @RolesAllowed({"admin"})
    public Response extendedInfo(@PathParam("repoKey") String repoKey) {
        return Response.status(HttpStatus.SC_OK).entity(federatedRepoService.getExtendedInfo(repoKey)).build();
    }

    @POST
    @Path("migrate/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response migrate(@PathParam("repoKey") String repoKey) {
        // The success text is returned only after migrate returns normally. A BadRequestException
        // becomes 400, with the stack trace logged only at debug level.
        try {
            federatedRepoService.migrate(repoKey);
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed to migrate repository %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, repoKey, e.getMessage());
            log.debug("Failed to migrate repository due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
        return Response.status(HttpStatus.SC_OK).entity("Migration finished successfully").build();
    }

    @POST
    @Path("convertToLocal")
    @Produces({MediaType.APPLICATION_JSON})
    public Response convertToLocal(@RequestBody List<String> repositories) {
        // The service returns a map from repository key to error text, holding only the
        // repositories that failed to convert.
        HashMap<String, String> failedToConvertReposToErrors = federatedRepoService.convertFederatedToLocal(repositories);
        if (!failedToConvertReposToErrors.isEmpty()) {
            // 400 only when every requested repository failed. For example, 3 requested and 3
            // failed gives 400, while 3 requested and 1 failed gives 200 with the same failure map
            // as body, so a 200 may still carry failures.
            int statusCode = failedToConvertReposToErrors.size() == repositories.size() ? HttpStatus.SC_BAD_REQUEST : HttpStatus.SC_OK;
            return Response.status(statusCode).entity(Map.of("failedConversionRepositories", failedToConvertReposToErrors)).build();
        }
        // Reached only when the failure map is empty. The reply echoes the whole requested list.
        return Response.status(HttpStatus.SC_OK).entity("Successfully converted from federated to local repositories: %s".formatted(repositories)).build();
    }

    @POST
    @Path("fullSync/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC)
    public Response fullSync(@PathParam("repoKey") String repoKey, @QueryParam("mirror") String mirrorUrl, @QueryParam("isDry") boolean isDry) {
        // Keys on the configured exclusion list are refused with 405 before any service call.
        // contains compares whole strings exactly, so a near match still runs.
        List<String> excludedList=ConstantValues.federatedFullSyncExcludeRepos.getList();
        if(excludedList.contains(repoKey)){
            return Response.status(HttpStatus.SC_METHOD_NOT_ALLOWED).entity("Full sync trigger attempt on excluded repo").build();
        }
        // Base URL of this instance as the request saw it. triggerFullSync uses it to turn dry run
        // result paths into links.
        String clientUri = HttpUtils.getArtifactoryBaseUrl(httpRequest);
        // A user-triggered sync never forces the run. isDry comes from the query string, and a
        // missing value gives false.
        return triggerFullSync(repoKey, mirrorUrl, false, isDry, clientUri);
    }

    @POST
    @Path("forceFullSync/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC)
    public Response forceFullSync(@PathParam("repoKey") String repoKey, @QueryParam("mirror") String mirrorUrl) {
        // Forced syncs are never dry and get an empty base URL. A result path p therefore becomes
        // "/api/federation/compareResult/p" after formatting, a link relative to the host.
        return triggerFullSync(repoKey, mirrorUrl, true, false, StringUtils.EMPTY);
    }

    /**
     * Shared by fullSync and forceFullSync. It calls the service once, rewrites any result paths
     * into user-facing links, and maps only BadRequestException to 400; other exceptions
     * propagate.
     */
    private  Response triggerFullSync(String repoKey, String mirrorUrl, boolean forceRun, boolean isDry, String clientUri) {
        FullSyncRtfsResponse response;
        try {
            response = federatedRepoService.triggerFullSync(repoKey, mirrorUrl, forceRun, isDry);
            // Rewriting happens only when the service returned at least one path. A null or empty
            // list leaves the response object as the service built it.
            if (response.resultPaths() != null && !response.resultPaths().isEmpty()) {
                List<String> alteredPaths = new ArrayList<>();
                response.resultPaths().forEach(
                        path -> {
                            // Joins base URL, API path and result path with "/". When clientUri
                            // ends with "/" or is empty, the join holds a doubled slash, which is
                            // why each link goes through deduplicateDoubleSlashesFromUri.
                            String userVisiblePath = String.format("%s/%s/%s",
                                    clientUri, DRY_FULL_SYNC_RESULT_API_PATH, path);
                            alteredPaths.add(HttpUtils.deduplicateDoubleSlashesFromUri(userVisiblePath));
                        }
                );
                // A new FullSyncRtfsResponse keeps the service message and carries the rewritten
                // links in place of the raw paths.
                response = new FullSyncRtfsResponse(response.message(), alteredPaths);
            }
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed trigger full sync for repository %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, repoKey, e.getMessage());
            log.debug("Failed trigger full sync for repository due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
        // The response is turned into a JSON string here with JsonUtils, not left to the JAX-RS
        // entity provider, so the body is that exact string.
        return Response.status(HttpStatus.SC_OK).entity(JsonUtils.getInstance().valueToString(response, true)).build();
    }

    @POST
    @Path("configSync/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_CONFIG_SYNC)
    public Response configSync(@PathParam("repoKey") String repoKey) {
        try {
            // Both checked failures become 400. BadRequestException gets a message naming the
            // repository, while FederatedRemoteMembersUpdateException returns its own message
            // unchanged.
            federatedRepoService.configSync(repoKey);
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed to execute configuration sync for repository %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, repoKey, e.getMessage());
            log.debug("Failed to execute configuration sync for repository due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        } catch (FederatedRemoteMembersUpdateException e) {
            log.error("Failed to execute configuration sync for repository due to: {}", e.getMessage());
            log.debug("Failed to execute configuration sync for repository due to: ", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Response.status(HttpStatus.SC_OK).entity("Configuration sync executed successfully").build();
    }

    @GET
    @Path("ready/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response isReady(@PathParam("repoKey") String repoKey) {
        try {
            // Returns the service's isActive result as the body, so a 200 alone does not mean the
            // repository is ready.
            return Response.status(HttpStatus.SC_OK).entity(federatedRepoService.isActive(repoKey)).build();
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed to execute readiness request for repository %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            // A failed readiness check still answers 200, with false as the body. Callers polling
            // readiness see "not ready" rather than an error status.
            return Response.status(HttpStatus.SC_OK).entity(false).build();
        }
    }

    @POST
    @Path("metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_METADATA)
    public Response metadata(@RequestBody List<String> types) {
        try {
            // The service returns metadata for the posted type names as a ready-made string, which
            // becomes the body as is. Failures become 400.
            String metadata = federatedRepoService.getMetadata(types);
            return Response.status(HttpStatus.SC_OK).entity(metadata).build();
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed to execute metadata request due to: %s", e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
    }

    @PUT
    @Path("metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"admin"})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_METADATA)
    @Deprecated(since = "7.131.x", forRemoval = true)
    public Response updateMetadata(@QueryParam("originUrl") String mirrorUrl, @QueryParam("updateMembers") boolean updateMembers, @RequestBody String metadata){
        // None of the parameters or the body is read. The request is only logged, and 201
        // acknowledges receipt to the sending mirror.
        log.debug("Metadata update is deprecated - received a request from old version mirror");
        return Response.status(Response.Status.CREATED).entity("Metadata received by the member").build();
    }

    @POST
    @Path("metadata/invalidate")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_METADATA)
    @RolesAllowed({"admin", "ha"})
    public Response invalidateMetadata(@QueryParam("type") String packageType, @QueryParam("url") String memberUrl, @QueryParam("proxy") String proxyName){
        // Also open to the "ha" role. It answers 200 once invalidateMetadata returns; exceptions
        // from the service are not caught here.
        log.debug("Received invalidate request for package type {} and member: {} ", packageType, memberUrl);
        federatedRepoService.invalidateMetadata(packageType, memberUrl, proxyName);
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @Path("negotiation/disable")
    @RolesAllowed({"admin"})
    public Response disableNegotiation(@QueryParam("repoTypes") String repoTypes){
        // The SecurityService bean is fetched from ContextHelper rather than the injected field.
        // The username is used only in the debug log.
        String userName = ContextHelper.get().beanForType(SecurityService.class).currentUsername();
        log.debug("Received request from user {} to disable repo of types: {}", userName, repoTypes);
        // Nothing is changed. The reply states negotiation is disabled for all types whatever
        // repoTypes holds.
        return Response.status(Response.Status.OK).entity("Negotiation is permanently disabled for all types").build();
    }


    @POST
    @Path("repos/enable")
    @RolesAllowed({"admin"})
    public Response enableRepos(@RequestBody List<String> repoTypes){
        String userName = ContextHelper.get().beanForType(SecurityService.class).currentUsername();
        log.debug("Received request from user {} to enable all repos of type {}.", userName, repoTypes);
        // Enables the repositories of every posted type through the service. The reply echoes the
        // list's toString, for example "Repos of type [maven] enabled.".
        federatedRepoService.enableRepos(repoTypes);
        return Response.status(Response.Status.OK).entity(String.format("Repos of type %s enabled.", repoTypes)).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    @Path("dryfullsync/repo/{fileName}")
    public Response createDryFullSyncFile(@PathParam("fileName") String fileName,InputStream inputStream, @QueryParam("jpdId") String jpdId, @QueryParam("localRepoKey") String localRepoKey, @QueryParam("remoteRepoKey") String remoteRepoKey) {
        try {
            // Streams the request body into a dry full sync file tagged with jpdId and the local
            // and remote repo keys. The stored file's repo path goes back in a SaveFileResponse.
            RepoPath repoPath = federatedFullSyncRepoService.deployDryFullSyncFile(fileName, inputStream, jpdId, localRepoKey, remoteRepoKey);
            return Response.status(Response.Status.OK).entity(new SaveFileResponse(repoPath.toPath())).build();
        } catch (DryFullSyncException e) {
            log.error("Failed to create file {} due to : {}", fileName, e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    @Path("fullsync/repo/{fileName}")
    public Response createFullSyncFile(@PathParam("fileName") String fileName, InputStream inputStream, @QueryParam("eventId") long eventId) {
        try {
            // Same flow as the dry variant. Only the service method differs and eventId is passed,
            // and on failure the stack trace goes to debug and the message to error before an
            // empty 500.
            RepoPath repoPath = federatedFullSyncRepoService.deployFullSyncFile(fileName, inputStream, eventId);
            return Response.status(Response.Status.OK).entity(new SaveFileResponse(repoPath.toPath())).build();
        } catch (FullSyncException e) {
            log.debug("Failed to create file {} due to : ", fileName, e);
            log.error("Failed to create file {} due to : {}", fileName, e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    @Produces({MediaType.TEXT_PLAIN})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    @Path("fullsync/systemRepo")
    public Response createFullSyncFilesRepo() {
        try {
            // Creates the system repository that holds full sync files. Its failure message is
            // returned as the 500 body.
            federatedFullSyncRepoService.createFullSyncRepo();
            return Response.status(Response.Status.OK).entity("Successfully created system repo").build();
        } catch (FullSyncException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    @Path("fullsync/repo/{fileName}")
    @ActivityDetails(group = "download")
    public Response downloadFullSyncFile(@PathParam("fileName") String fileName) {
        try {
            // The full sync service builds the whole Response, including the streamed file, so
            // this method only handles failures.
            return federatedFullSyncRepoService.downloadFullSyncFile(fileName);
        } catch (FullSyncException e) {
            // When the cause is a RestException, its status is passed through; a 404 from the
            // system repo, for example, reaches the caller as 404 with a message naming the file.
            // Every other failure becomes 500.
            if (e.getCause() instanceof RestException restException) {
                return Response.status(restException.getStatusCode()).entity("An error has occurred when streaming the response from system repo in local artifactory, " + e.getMessage() + ": " + fileName).build();
            }
            log.debug("Failed to download file {} due to : ", fileName, e);
            log.error("Failed download file {} due to : {}", fileName, e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @DELETE
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO)
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("fullsync/repo/{fileName}")
    public Response deleteFullSyncFile(@PathParam("fileName") String fileName) {
        try {
            // Answers 204 on success. Any exception, checked or not, becomes 500 with an empty
            // body after logging.
            federatedFullSyncRepoService.undeployFullSyncFile(fileName);
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (Exception e) {
            log.debug("Failed to delete file {} due to : ", fileName, e);
            log.error("Failed to delete file {} due to : {}", fileName, e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    @Path("recovery")
    @Produces({MediaType.APPLICATION_JSON})
    public Response recovery(@QueryParam("repoKey") String repoKey) {
        try {
            log.info("Received request to trigger federated recovery...");
            // A blank or missing repoKey runs the general triggerRecovery(true) path. Any other
            // value starts manual recovery for that one repository, and in both cases only
            // BadRequestException maps to 400.
            if (StringUtils.isBlank(repoKey)) {
                federatedRepoService.triggerRecovery(true);
            } else {
                federatedRepoService.triggerManualRecoveryForRepository(repoKey);
            }
        } catch (BadRequestException e) {
            String errorMessage = String.format("Failed to trigger recovery for repository %s due to: %s", repoKey, e.getMessage());
            log.error(errorMessage, repoKey, e.getMessage());
            log.debug("Failed to trigger recovery for repository due to:", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(errorMessage).build();
        }
        return Response.status(HttpStatus.SC_OK).entity("Recovery triggered successfully").build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("federatedRepoConfigInfo")
    @AllowedPermissionScope(scopes = {PermissionScopes.INTERNAL_SCOPE_FED_REPOCONFIG_INFO,
            PermissionScopes.INTERNAL_SCOPE_FED_REPOCONFIG_INFO_READ})
    public Response federatedRepoConfigInfo() {
        // Holding either of the two listed scopes is enough. The service's config list is returned
        // without change.
        List<FederatedConfigInfo> federatedRepoConfigInfo = federatedRepoService.getFederatedRepoConfigInfo();
        return Response.ok().entity(federatedRepoConfigInfo).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("disableRemoteMember")
    public Response disableRemoteMemberFederatedRepo(@QueryParam("localRepoKey") String localRepoKey,
                                                     @RequestBody MirrorMemberInfo mirrorMemberInfo,
                                                     @QueryParam("version") Long version) {
        try {
            // The service builds the Response itself. false selects disabling, and version stays a
            // boxed Long so a missing parameter reaches the service as null.
            return federatedRepoService.updateMemberStatus(localRepoKey, mirrorMemberInfo, false, version);
        } catch (BadRequestException | ArtifactoryFederationServiceException e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Failed to disable remote member due to " + e.getMessage())
                    .build();
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("member/enable")
    public Response enableRemoteMemberFederatedRepo(@QueryParam("localRepoKey") String localRepoKey,
                                                     @RequestBody MirrorMemberInfo mirrorMemberInfo,
                                                     @QueryParam("version") Long version) {
        try {
            // Mirrors disableRemoteMemberFederatedRepo but passes true. Both endpoints turn the
            // same two exception types into 400.
            return federatedRepoService.updateMemberStatus(localRepoKey, mirrorMemberInfo, true, version);
        } catch (BadRequestException | ArtifactoryFederationServiceException e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Failed to enable remote member due to " + e.getMessage())
                    .build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("lastIdInSystem")
    public Response lastIdInSystem() {
        // Returns the service's last event id as the body without further handling.
        long lastEventId = federatedRepoService.lastIdInTheSystem();
        return Response.ok().entity(lastEventId).build();
    }

    @GET
    @Produces({MediaType.TEXT_PLAIN})
    @Path("rtfs")
    @RolesAllowed({"user", "admin"})
    @AllowedPermissionScope(scopes = {PermissionScopes.INTERNAL_SCOPE_RTFS, PermissionScopes.INTERNAL_SCOPE_RTFS_READ})
    public Response rtfsStatus() {
        // Also open to the "user" role. Readiness here means isMigrationOver returned true, sent
        // as plain text.
        log.debug("Received request to check RTFS readiness status from: {}", httpRequest.getRequestURI());
        boolean isReady = federatedRepoService.isMigrationOver();
        log.debug("Returning RTFS readiness status: {}", isReady);
        return Response.ok().entity(isReady).build();
    }

    @POST
    @Produces({MediaType.TEXT_PLAIN})
    @Path("reconnect")
    @RolesAllowed({"admin", "ha"})
    public Response reconnectToClient(@DefaultValue("false") @QueryParam("internal") boolean internal) {
        try {
            // The license and entitlement check comes first. Edge-licensed or unentitled instances
            // get 400 and reconnectFederationClient is never called.
            if (EdgeUtils.isEdgeLicensed() || !ContextHelper.get().beanForType(AddonsManager.class).isEntitled(EntitlementType.FEDERATED_REPOSITORY)) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Federation is not allowed in this Artifactory instance").build();
            }
            federatedRepoService.reconnectFederationClient(internal);
            return Response.status(HttpStatus.SC_OK).entity(true).build();
        } catch (Exception e) {
            log.error("Error occurred processing the request to reconnect the federation client due to: ", e);
            return Response.status(HttpStatus.SC_FAILED_DEPENDENCY).entity(e.getMessage()).build();
        }
    }

    @POST
    @Produces({MediaType.TEXT_PLAIN})
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("queue/remaining")
    public Response queueRemainingEventsToProcess(@RequestBody QueuePosition lastKnownState) {
        log.debug("Received request for repo '{}' for member '{}/{}' to check amount events left to reach event id #{}",
                lastKnownState.getRepoKey(), lastKnownState.getRemoteUrl(), lastKnownState.getRemoteRepoKey(), lastKnownState.getEventId());
        // Asks how many events remain queued before the event id in the posted position for that
        // repo and member. The count is logged at info and returned as the body.
        Long size = federatedRepoService.remainingEventsInQueue(lastKnownState);
        log.info("#{} Events left for repo '{}' for member '{}/{}'",
                size, lastKnownState.getRepoKey(), lastKnownState.getRemoteUrl(), lastKnownState.getRemoteRepoKey());
        return Response.status(HttpStatus.SC_OK).entity(size).build();
    }

    @PUT
    @Produces({MediaType.TEXT_PLAIN})
    @Path("queue/stop")
    @RolesAllowed({"admin", "ha"})
    public Response queueStop(@QueryParam("remote_member") String remoteMemberUrl, @QueryParam("remote_member_key") String remoteMemberKey, @QueryParam("source_key") String sourceKey) {
        try {
            // Stops the queue for the member URL, member key and source repo. Success answers 202,
            // and a BadRequestException becomes 400.
            federatedRepoService.queueStop(remoteMemberUrl, remoteMemberKey, sourceKey);
            String message = "Queue for member %s/%s and repo %s stopped".formatted(remoteMemberUrl, remoteMemberKey, sourceKey);
            log.info(message);
            return Response.status(Response.Status.ACCEPTED).entity(message).build();
        } catch (BadRequestException e) {
            String message = "Queue stop for repo %s failed due to: %s".formatted(sourceKey, e.getMessage());
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(message).build();
        }
    }

    @PUT
    @Produces({MediaType.TEXT_PLAIN})
    @Path("queue/deregister")
    @RolesAllowed({"ha"})
    public Response deregisterQueue(@QueryParam("remote_member") String remoteMemberUrl, @QueryParam("remote_member_key") String remoteMemberKey, @QueryParam("source_key") String sourceKey) {
        try {
            // Restricted to the "ha" role. The service takes sourceKey first here, while queueStop
            // passes it last, so the argument order must be kept per method.
            federatedRepoService.deregisterQueue(sourceKey, remoteMemberUrl, remoteMemberKey);
            String message = "Queue for member %s/%s and repo %s removed".formatted(remoteMemberUrl, remoteMemberKey, sourceKey);
            log.info(message);
            return Response.status(Response.Status.ACCEPTED).entity(message).build();
        } catch (BadRequestException e) {
            String message = "Queue de-register for repo %s failed due to: %s".formatted(sourceKey, e.getMessage());
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(message).build();
        }
    }

    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin", "ha"})
    @Path("queue/reset")
    public Response queueReset(@QueryParam("time") Long timeToReset, @QueryParam("internal") boolean internal, @RequestBody QueueState queueState) {
        try {
            // Any exception, including one from a null body, is answered with 400.
            federatedRepoService.queueResetTo(queueState, internal, timeToReset);
            String message = "Queue for member %s/%s and repo %s started"
                    .formatted(queueState.getRemoteUrl(), queueState.getRemoteRepoKey(), queueState.getRepoKey());
            return Response.status(Response.Status.ACCEPTED).entity(message).build();
        } catch (Exception e) {
            // The null check lets the 400 message still be built when the body is missing. The
            // full exception is logged at error.
            String errMsg = "Failed to reset queue %s due to: %s".formatted(queueState == null ? null : queueState.getRepoKey(), e.getMessage());
            log.error(errMsg, e);
            return Response.status(Response.Status.BAD_REQUEST).entity(errMsg).build();
        }
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("tenant/move/status")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_TENANT_MOVE_STATUS)
    public Response tenantMoveStatus() {
        try {
            // The enum status is returned by its name as plain text. Any exception during the
            // lookup becomes 400 with the exception message.
            String status = federatedRepoService.getTenantMoveStatus().name();
            log.info("Received request for tenant move status: {}", status);
            return Response.ok().entity(status).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    @Path("rtfs")
    @RolesAllowed({"admin", "ha"})
    public Response enableRTFS(@QueryParam("enable") boolean rtfsEnable, @QueryParam("internal") boolean internal) {
        log.info("Received request for RTFS enable: {} internal request :{}", rtfsEnable, internal);
        String requestedState = rtfsEnable ? "enabled" : "disabled";
        try {
            // Only external requests go through the migration-tool header check. With
            // internal=true, any caller holding the admin or ha role skips it.
            if (!internal){
                allowOnlyMigrationToolCalls();
            }

            // Success answers 201. A refused header check, a service failure or any other
            // exception becomes 400 with its message.
            federatedRepoService.initFederationClient(rtfsEnable, internal);
            return Response.status(HttpStatus.SC_CREATED).entity("Federation service %s".formatted(requestedState)).build();
        } catch (Exception e) {
            log.error("Error occurred processing the request to {} of the federation client due to: {}", requestedState, e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces({MediaType.TEXT_PLAIN})
    @Path("migration/status")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_MIGRATION_STATUS)
    public Response migrationStatus() {
        try {
            FederationMigrationStatus status = federatedRepoService.getCurrentFederationStatus();
            // No configured status is not an error. The reply is 200 with "Status not configured"
            // instead of a status name.
            if (status != null) {
                return Response.ok().entity(status.name()).build();
            }
            return Response.ok().entity("Status not configured").build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Produces({MediaType.TEXT_PLAIN})
    @Path("migration")
    @RolesAllowed({"admin", "ha"})
    public Response migrationStatus(@QueryParam("status") FederationMigrationStatus status, @QueryParam("internal") boolean internal) {
        try {
            // Same gate as enableRTFS. This PUT overload shares the Java method name with the GET
            // status endpoint, and only the HTTP method and path tell them apart.
            if (!internal){
                allowOnlyMigrationToolCalls();
            }
            // The reply echoes the enum through formatted, so a missing status parameter would
            // read "Status null was set" if the service accepts it.
            federatedRepoService.updateFederationStatus(status, internal);
            return Response.status(Response.Status.CREATED).entity("Status %s was set".formatted(status)).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("prioritization/{repoKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @RolesAllowed({"admin"})
    public Response updateFederationPriority(@PathParam("repoKey") String repoKey, @QueryParam("priorityLevel") String priorityLevel) {
        try {
            // The priority string is turned into a RepoPriority before the service call. The
            // service's result message becomes the 200 body.
            RepoPriority priority = RepoPriority.getPriority(priorityLevel);
            FederationPriorityUpdateRtfsResponse rtfsResponse = federatedRepoService.updateFederationPriority(repoKey, priority);
            return Response.status(HttpStatus.SC_OK).entity(rtfsResponse.getMessage()).build();
        } catch (BadRequestException | ArtifactoryFederationServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getMessage())
                    .build();
        }
    }

    @GET
    @Path("queue/state")
    @Produces({MediaType.TEXT_PLAIN})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_QUEUE_STATUS)
    public Response internalQueueStatus() {
        try {
            // Returns the service's current MemberQueueState. Failures become 400.
            MemberQueueState status = federatedRepoService.getInternalQueueState();
            return Response.status(HttpStatus.SC_OK).entity(status).build();
        } catch (BadRequestException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("queue/state/{state}")
    @Consumes({MediaType.TEXT_PLAIN})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_QUEUE_STATUS)
    public Response updateQueueState(@PathParam("state") MemberQueueState state, @QueryParam("timeToReset") Long time) {
        try {
            // The path segment is converted to MemberQueueState by JAX-RS. The optional
            // timeToReset is passed to updateCursor, and success answers 204 with no body.
            federatedRepoService.updateCursor(state, time);
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (BadRequestException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("propagateCreatedTime")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response updateShouldPropagateCreatedProperty(@QueryParam("enabled") Boolean enabled) {
        try {
            // "enabled" is a boxed Boolean so a missing parameter can be told apart. It gets 400,
            // whereas a primitive would have turned it into false silently.
            if (enabled == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Query param 'enabled' is required for updating the property")
                        .build();
            }
            federatedRepoService.updatePropagateCreatedTimeProperty(enabled);
            return Response.status(Response.Status.OK).build();
        } catch (ArtifactoryFederationServiceException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("task/submit")
    @Consumes(MediaType.APPLICATION_JSON)
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SEND_BINARY_TASK_REQUEST)
    public Response submitTask(@RequestBody TaskRequest taskRequest) {
        // The log names the repo and the task's sha1. Submission is asynchronous from the caller's
        // view, so success answers 202.
        log.debug("Received request for repo '{}' to handle task '{}'", taskRequest.repoKey(), taskRequest.sha1());
        try {
            federatedRepoService.submitTask(taskRequest);
            return Response.status(HttpStatus.SC_ACCEPTED).entity("Task was submitted successfully").build();
        } catch (BinariesTaskException e) {
            // BinariesTaskException carries its own HTTP status, which is passed through as is.
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin"})
    @Path("compareResult/{fileName}")
    public Response getDryFullSyncComparisonFile(@PathParam("fileName") String fileName) {
        // Only names ending in "compare-result.json" are served. "a-compare-result.json" passes,
        // while "a.json" gets 400 before any storage lookup.
        if (!fileName.endsWith("compare-result.json")) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Invalid file name, requests must be for dryfullsync files only!").build();
        }

        // Comparison files are read only from the full sync info system repository, whatever
        // repository the name might suggest.
        SystemRepos.SystemRepoConfig fullSyncRepo = SystemRepos.SystemRepoConfig.getSystemRepo("jfrog-full-sync-info");
        RepoPath repoPath = RepoPathFactory.create(fullSyncRepo.getRepoKey(), fileName);
        // A missing file answers 400, not 404, with the file name in the message.
        if (!fileService.exists(repoPath)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(String.format("File %s does not exist", fileName)).build();
        }
        return downloadDryFullSyncComparisonFile(repoPath);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"ha"})
    @Path("binary/provider/v2/check")
    public Response federatedBinaryProviderV2Check() {
        try {
            // Restricted to the "ha" role. It reports whether the v2 federated binary provider is
            // active, and BinariesTaskException passes through its own status.
            boolean isUsingFederatedBinaryProviderV2 = federatedRepoService.isFederatedBinaryProviderV2Active();
            return Response.ok(isUsingFederatedBinaryProviderV2).build();
        } catch (BinariesTaskException e) {
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("inconsistentRepos")
    public Response getInconsistentRepositories() {
        try {
            // Any exception from getInconsistentRepos becomes 400 with a prefixed message.
            return Response.ok(federatedRepoService.getInconsistentRepos()).build();
        } catch (Exception e) {
            String errMsg = "Failed to get inconsistent repositories due to: %s".formatted(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(errMsg).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("removeMember")
    public Response forceRemoveMember(@RequestBody String memberUrl) {
        try {
            // The skip flag must be set before forceRemoveMember so that the removal runs with the
            // disabled check skipped.
            federatedRequestCustomContext.setSkipDisabledCheck(true);
            MemberRemovalResponse response = federatedRepoService.forceRemoveMember(memberUrl);
            // The service's success flag picks the status, 200 or 400. Its message is the body in
            // both cases.
            int statusCode = response.getSuccess() ? HttpStatus.SC_OK : HttpStatus.SC_BAD_REQUEST;
            return Response.status(statusCode).entity(response.getMessage())
                    .build();
        } catch (ArtifactoryFederationServiceException e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(e.getMessage()).build();
        } finally {
            // Clearing in finally resets the flag after success, a handled failure or an
            // unexpected exception alike, so later work on the same context does not inherit it.
            federatedRequestCustomContext.clear();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin"})
    @Path("snapshotFederatedRepos")
    public Response triggerFederatedReposStateSnapshot() {
        try {
            // The service builds the whole Response. Only ArtifactoryFederationServiceException is
            // mapped here, to 500.
            return federatedRepoService.snapshotFederatedRepos();
        } catch (ArtifactoryFederationServiceException e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin"})
    @Path("migration/status/verbose")
    public Response getMigrationVerboseStatus() {
        try {
            // Any exception from the lookup becomes 500 with its message after logging.
            MigrationVerboseStatus migrationVerboseStatus = federatedRepoService.getMigrationVerboseStatus();
            return Response.ok().entity(migrationVerboseStatus).build();
        } catch (Exception e) {
            log.error("Error in processing the request to get migration verbose status due to: {}", e.getMessage());
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Produces({MediaType.TEXT_PLAIN})
    @Path("migration/status/verbose")
    @RolesAllowed({"admin", "ha"})
    public Response setMigrationVerboseStatus(@RequestBody MigrationVerboseStatus status) {
        try {
            // A missing body is refused with 400 before the service is called. Success answers
            // 201.
            if (status == null) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Verbose migration status must not be null").build();
            }
            federatedRepoService.setMigrationVerboseStatus(status);
            return Response.status(Response.Status.CREATED).entity("Migration verbose status was set").build();
        } catch (Exception e) {
            log.error("Error in processing the request to set migration verbose status due to: {}", e.getMessage());
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Builds an internal request with redirects disabled for the given repo path and runs
     * DownloadService under the system identity through callAsSystem. The downloaded content is
     * copied into a JerseyArtifactoryResponse and returned from the callable.
     */
    Response downloadDryFullSyncComparisonFile(RepoPath dryFullSyncResultPath) {
        InternalArtifactoryRequest request = InternalRequestFactory.createInternalRequestDisableRedirect(dryFullSyncResultPath);
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();

        try {
            return securityService.callAsSystem(() -> {
                downloadService.process(request, response);
                // A download that set the error flag becomes a generic 500. Otherwise
                // response.build() turns the collected content and headers into the JAX-RS
                // Response.
                if (response.isError()) {
                    return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Internal error when processing download request").build();
                }
                log.info("Successfully processed dryfullsync request for file {}", dryFullSyncResultPath.getPath());
                return response.build();
            });
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Unexpected error when processing download request").build();
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("grid/topology/events")
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_GRID_TOPOLOGY_CHANGE)
    public Response notifyGridTopologyChange(@RequestBody GridTopologyChangeEvent event) {
        try {
            // Checks run in order: event present, then a non-empty gridTopologyId, then topology
            // data for CREATED and UPDATED. Each failure answers 400 with its own message.
            if (event == null) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Grid topology change event is required").build();
            }
            if (event.getGridTopologyId() == null || event.getGridTopologyId().isEmpty()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Grid topology change event must include a gridTopologyId").build();
            }
            // Only CREATED and UPDATED require topology data. Other change types may arrive with a
            // null topology and still reach the service.
            if ((event.getChangeType() == GridTopologyChangeType.CREATED || event.getChangeType() == GridTopologyChangeType.UPDATED)
                    && event.getGridTopology() == null) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Grid topology data is required for CREATED and UPDATED events").build();
            }
            // The topology, change type and id go to the service unchanged. Any exception becomes
            // 500 with its message, and the stack trace is logged.
            federatedRepoService.handleGridTopologyChange(event.getGridTopology(), event.getChangeType(), event.getGridTopologyId());
            log.info("Processed grid topology change for grid topology {} due to {} event from Grid service",
                    event.getGridTopologyId(), event.getChangeType());
            return Response.status(HttpStatus.SC_OK).entity("Grid topology change processed successfully").build();
        } catch (Exception e) {
            log.error("Failed to process grid topology change notification: {}", e.getMessage(), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Failed to process grid topology change notification: " + e.getMessage()).build();
        }
    }

    // Accepts only the migration tool's user agent with at least the minimum supported version
    private void allowOnlyMigrationToolCalls() throws ArtifactoryFederationServiceException {
        // Both headers are read on every check. A missing User-Agent or Version header is blank
        // and is refused.
        String userAgent = httpRequest.getHeader("User-Agent");
        String version = httpRequest.getHeader("Version");
        // The User-Agent must equal MIGRATION_TOOL_USER_AGENT exactly. Any other agent is refused
        // before the version is looked at.
        if (StringUtils.isBlank(userAgent) || !userAgent.equals(MIGRATION_TOOL_USER_AGENT)) {
            throw new ArtifactoryFederationServiceException("Access denied: This endpoint is restricted to migration tool calls only.");
        }
        // The non-strict parse accepts short forms, so "2.3" is read as 2.3.0 and passes while
        // "2.2" is refused. An unparseable value makes Version.parse throw, and both calling
        // endpoints turn that into 400 because they catch Exception.
        if (StringUtils.isBlank(version) || !Version.parse(version, false).isHigherThanOrEquivalentTo(MIN_SUPPORTED_MIGRATION_TOOL_VERSION)) {
            throw new ArtifactoryFederationServiceException("Access denied: Migration tool version must be at least " + MIN_SUPPORTED_MIGRATION_TOOL_VERSION);
        }
    }
}
