/*
 * Serves build cleanup over REST: it lists build names across build-info repositories, pages
 * through the numbered runs of one build that started before a cutoff, and deletes a single run.
 * Each endpoint first checks its parameters and the caller's project admin rights through
 * ProjectsService and SecurityService. It then turns a project key into a build-info repository
 * key through InternalBuildService. Listing queries go to SearchService, and deletes go to the
 * RestAddon obtained from AddonsManager, whose result is turned into an HTTP status. Paging
 * through build numbers is driven by the client, which sends back the nextStartedAfter value from
 * one response as startedAfter in the next request.
 */
package org.talleto.rest.resource.build.internal;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.build.api.rest.cleanup.BuildBundleEntry;
import com.jfrog.build.api.rest.cleanup.BuildNameEntry;
import com.jfrog.build.api.rest.cleanup.BuildNamesResponse;
import com.jfrog.build.api.rest.cleanup.BuildNumberEntry;
import com.jfrog.build.api.rest.cleanup.BuildNumbersResponse;
import com.jfrog.build.model.BuildDeleteNumberResult;
import com.jfrog.build.model.BuildNameAndRepo;
import com.jfrog.build.model.BuildNumberBundleRecord;
import com.jfrog.build.model.BuildNumberRecord;
import com.jfrog.build.util.BuildInfoUtils;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.rest.RestAddon;
import org.talleto.api.search.SearchService;
import org.talleto.api.security.SecurityService;
import org.talleto.build.service.InternalBuildService;
import org.talleto.projects.ProjectsService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.exception.RestException;
import org.talleto.rest.resource.build.BuildNumbersModel;
import org.talleto.util.bundles.BundleConfigurationUtil;
import org.jfrog.access.client.project.ProjectEntity;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds only the injected services and no per-request state, so each endpoint method works from
 * its arguments alone.
 */
@Slf4j
@Component
@Scope("prototype")
@Path("build_cleanup")
@RolesAllowed({"admin", "user"})
public class BuildCleanupResource {

    // Defaults and maxima for POST /numbers. getBuildNames repeats 1000 as a literal in its
    // @DefaultValue, so change both places together.
    private static final long BUILD_NUMBERS_LIMIT_DEFAULT = 1000;
    // Upper bound for the limit on both listing endpoints: the @Max on getBuildNames and the range
    // check in validateNumbersModel.
    private static final long BUILD_NUMBERS_LIMIT_MAX = 5000;
    // Used when the request has no releaseBundlesLimit; the value is passed straight to
    // SearchService.getBuildNumbers.
    private static final long BUILD_NUMBERS_BUNDLES_LIMIT_DEFAULT = 20;
    private static final long BUILD_NUMBERS_BUNDLES_LIMIT_MAX = 1000;

    private final InternalBuildService buildService;
    private final SearchService searchService;
    private final ProjectsService projectsService;
    private final AddonsManager addonsManager;
    private final SecurityService securityService;

    @Inject
    public BuildCleanupResource(@NonNull InternalBuildService buildService, @NonNull SearchService searchService,
            @NonNull ProjectsService projectsService, @NonNull AddonsManager addonsManager,
            @NonNull SecurityService securityService) {
        this.buildService = buildService;
        this.searchService = searchService;
        this.projectsService = projectsService;
        this.addonsManager = addonsManager;
        this.securityService = securityService;
    }

    // Lists build names page by page: name is an optional prefix filter checked by
    // verifyNameParam, projects is a comma-separated list of project keys, and offset and limit
    // are passed unchanged to the search. Bean validation keeps limit between 1 and
    // BUILD_NUMBERS_LIMIT_MAX.
    @GET
    @Path("names")
    @Produces({"application/vnd.org.jfrog.build.Builds+json", "application/json"})
    public BuildNamesResponse getBuildNames(@QueryParam("projects") String projectKeysStr,
            @QueryParam("name") String buildName,
            @QueryParam("offset") @DefaultValue("0") @Min(0) Long offset,
            @QueryParam("limit") @DefaultValue("1000") @Min(1) @Max(BUILD_NUMBERS_LIMIT_MAX) Long limit) {
        verifyNameParam(buildName);

        // One map serves two jobs, the existence check for requested keys and the project-name
        // lookup for each result. Collectors.toMap throws IllegalStateException if two entities
        // share a project key.
        Map<String, ProjectEntity> projectKeyToEntityMap = projectsService.getAllProjectsEntities().stream()
                .collect(Collectors.toMap(ProjectEntity::getProjectKey, UnaryOperator.identity()));

        List<String> repoKeys;
        // With no projects given, the full set of known project keys is checked, so the caller
        // must administer every existing project; only when no projects exist does the
        // SecurityService.isAdmin check decide.
        if (StringUtils.isBlank(projectKeysStr)) {
            // Project keys are not specified - verify global admin
            verifyProjectAdmin(projectKeyToEntityMap.keySet());
            // Provide empty list of repo keys, meaning get build names for all projects
            repoKeys = List.of();
        } else {
            // Project keys are specified - verify admin
            repoKeys = getRepoKeys(projectKeysStr, projectKeyToEntityMap);
        }
        // Each result's repository key must contain "-build-info", or fromRepoKeyToProjectKey
        // throws IllegalArgumentException and the whole request fails.
        List<BuildNameEntry> names = searchService.getBuildNames(repoKeys, buildName, offset, limit).stream()
                .map(nameAndRepo -> getBuildName(nameAndRepo, projectKeyToEntityMap))
                .toList();

        return new BuildNamesResponse(names);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.org.jfrog.build.Builds+json", MediaType.APPLICATION_JSON})
    @Path("/numbers")
    public BuildNumbersResponse getBuildNumbers(@NonNull BuildNumbersModel numbersModel) {
        // Validation, including the admin check, runs before logging, so rejected requests are not
        // logged here.
        validateNumbersModel(numbersModel);
        log.info("Received build numbers request: {}", numbersModel);

        // Missing values fall back to defaults; for example, a body with no limit and no
        // startedAfter reads up to 1000 runs starting from time 0.
        long limit = numbersModel.getLimit() == null ? BUILD_NUMBERS_LIMIT_DEFAULT : numbersModel.getLimit();
        long startedAfter = numbersModel.getStartedAfter() == null ? 0 : numbersModel.getStartedAfter();

        String repoKey = buildService.getBuildInfoRepoKeyByProject(numbersModel.getProject(), false);
        boolean excludeInReleaseBundles = BooleanUtils.isTrue(numbersModel.getExcludeInReleaseBundles());
        long bundlesLimit = numbersModel.getReleaseBundlesLimit() == null ?
                BUILD_NUMBERS_BUNDLES_LIMIT_DEFAULT : numbersModel.getReleaseBundlesLimit();
        List<BuildNumberRecord> buildNumbers = searchService.
                getBuildNumbers(repoKey, numbersModel.getBuildName(), numbersModel.getStartedBefore(),
                        excludeInReleaseBundles, startedAfter, limit, bundlesLimit);

        List<BuildNumberEntry> buildNumbersEntries = mapToBuildNumbersEntries(buildNumbers);
        // The next read batch starts after the started time of the last returned build.
        long nextStartedAfter = buildNumbersEntries.isEmpty() ? 0 : buildNumbersEntries.getLast().getStarted();
        // An empty page yields nextStartedAfter 0. A page whose last run started at 300 yields
        // 300, and sending that back as startedAfter continues the read.
        return new BuildNumbersResponse(repoKey, numbersModel.getBuildName(), buildNumbersEntries, nextStartedAfter);
    }

    // Both path segments match ".+", so a build name may contain slashes; the first group is
    // greedy, so "a/b/c" gives name "a/b" and number "c".
    @DELETE
    @Path("/{buildName: .+}/{buildNumber: .+}")
    public Response deleteBuild(@PathParam("buildName") @NonNull String buildName,
            @PathParam("buildNumber") @NonNull String buildNumber,
            @QueryParam("started") @Nullable String started,
            @QueryParam("project") @Nullable String projectKey,
            @QueryParam("dryRun") @DefaultValue("false") @NonNull Boolean dryRun,
            @QueryParam("deleteArtifacts") @DefaultValue("true") @NonNull Boolean deleteArtifacts,
            @QueryParam("skipTrashcan") @DefaultValue("false") @NonNull Boolean skipTrashcan) {
        // Rejects a missing project or started time with 400 and a non-admin caller with 403, and
        // returns started reformatted by BuildInfoUtils; the RestAddon call receives this
        // formatted value.
        String startedFormatted = verifyDeleteParams(started, projectKey);

        log.info("Received Delete build request with name={}, number={}, project={}, started={}, dryRun={}, deleteArtifacts={}, skipTrashcan={}",
                buildName, buildNumber, projectKey, started, dryRun, deleteArtifacts, skipTrashcan);
        RestAddon restAddon = addonsManager.addonByType(RestAddon.class);
        String repoKey = buildService.getBuildInfoRepoKeyByProject(projectKey, false);
        // RestException, including the ones getOrThrowStatusCode raises for failed deletes, is
        // logged at warn with its stack trace. Any other exception is logged at info with only its
        // message and at debug with the trace. Both are rethrown unchanged.
        try {
            BuildDeleteNumberResult result = restAddon.deleteBuild(
                    repoKey, buildName, buildNumber, startedFormatted, dryRun, deleteArtifacts, skipTrashcan);
            int statusCode = getOrThrowStatusCode(result);
            return Response.status(statusCode).entity(result).build();
        } catch (RestException e) {
            log.warn("Failed to delete build {},{},{}", buildName, buildNumber, started, e);
            throw e;
        } catch (Exception e) {
            log.info("Failed to delete build {},{},{}: {}", buildName, buildNumber, started, e.getMessage());
            log.debug("Failed to delete build", e);
            throw e;
        }
    }

    /**
     * Validate buildName prefix
     * <pre>
     *     * - bad
     *     abc* - good
     * </pre>
     */
    private void verifyNameParam(@Nullable String buildName) {
        // A blank name means no filter. "abc*" passes, while "*abc", "*" and " *" fail: the last
        // one trims to a single blank space. Only one trailing star is removed, so "ab**" passes,
        // and stars in the middle are not checked.
        if (StringUtils.isBlank(buildName)) {
            return;
        }
        if (buildName.startsWith("*")) {
            throw new BadRequestException("Wildcard is not allowed at the beginning: " + buildName);
        }
        String buildNameTrimmed = buildName;
        if (buildNameTrimmed.endsWith("*")) {
            buildNameTrimmed = buildNameTrimmed.substring(0, buildNameTrimmed.length() - 1);
        }
        if (StringUtils.isBlank(buildNameTrimmed)) {
            throw new BadRequestException("Prefix with wildcard must include at least one character: " + buildName);
        }
    }

    @VisibleForTesting
    @NonNull
    static BuildNameEntry getBuildName(@NonNull BuildNameAndRepo buildNameAndRepo,
            @NonNull Map<String, ProjectEntity> projectKeyToEntityMap) {
        // The project key comes from the repository key itself, not from a stored field, so builds
        // of deleted projects still get a key.
        String projectKey = fromRepoKeyToProjectKey(buildNameAndRepo.getRepo());
        String projectName = resolveProjectName(projectKey, buildNameAndRepo, projectKeyToEntityMap);
        return new BuildNameEntry(buildNameAndRepo.getName(), buildNameAndRepo.getRepo(), projectKey, projectName);
    }

    @NonNull
    public static String fromRepoKeyToProjectKey(@NonNull String repositoryKey) {
        // For example "proj1-build-info" gives "proj1" and "artifactory-build-info" gives
        // "default". lastIndexOf makes "a-build-info-build-info" give "a-build-info", and any text
        // after the suffix is dropped, so "x-build-info-y" gives "x".
        if (!repositoryKey.contains("-build-info")) {
            throw new IllegalArgumentException("Invalid build info repository key: " + repositoryKey);
        }
        int lastExtIdx = repositoryKey.lastIndexOf("-build-info");
        String prefix = repositoryKey.substring(0, lastExtIdx);
        // The "artifactory" prefix maps to the default project
        if (prefix.equals("artifactory")) {
            return "default";
        }
        return prefix;
    }

    @NonNull
    private List<String> getRepoKeys(@NonNull String projectKeysStr,
            @NonNull Map<String, ProjectEntity> projectKeyToEntityMap) {
        // Keys are split on commas and trimmed. An empty entry such as the middle one in "a,,b"
        // becomes "", which fails the existence check with 404. Duplicate keys are kept and yield
        // duplicate repository keys.
        List<String> projectKeys = Arrays.stream(projectKeysStr.split(",")).map(String::trim).toList();
        // Existence is checked before admin rights, so an unknown key gives 404 even for a caller
        // who would get 403.
        verifyProjectsExist(projectKeys, projectKeyToEntityMap);
        verifyProjectAdmin(projectKeys);
        return projectKeys.stream()
                .map(projectKey -> buildService.getBuildInfoRepoKeyByProject(projectKey, false))
                .toList();
    }

    private void verifyProjectAdmin(@NonNull Collection<String> projectKeys) {
        // Stops at the first key the caller does not administer. An empty collection, which asks
        // for every build-info repository, needs a global admin.
        if (projectKeys.isEmpty() && !securityService.isAdmin()) {
            throw new ForbiddenException("User is not an admin");
        }
        projectKeys.forEach(this::verifyProjectAdmin);
    }

    // Answers 403 for the first key the caller does not administer.
    private void verifyProjectAdmin(@NonNull String projectKey) {
        if (!projectsService.isProjectAdmin(projectKey)) {
            throw new ForbiddenException("User is not a project admin for project: " + projectKey);
        }
    }

    private void verifyProjectsExist(@NonNull List<String> projectKeys,
            @NonNull Map<String, ProjectEntity> projectKeyToEntityMap) {
        projectKeys.forEach(projectKey -> verifyProjectExists(projectKeyToEntityMap, projectKey));
    }

    private static void verifyProjectExists(@NonNull Map<String, ProjectEntity> projectKeyToEntityMap,
            @NonNull String projectKey) {
        // Unlike checkProjectExists, a missing project here ends the request with 404.
        if (!projectKeyToEntityMap.containsKey(projectKey)) {
            throw new NotFoundException("Project does not exist: " + projectKey);
        }
    }

    @NonNull
    private static List<BuildNumberEntry> mapToBuildNumbersEntries(@NonNull List<BuildNumberRecord> buildNumbers) {
        // Keeps the order of the search results, which the nextStartedAfter computation in
        // getBuildNumbers relies on by taking the last entry.
        return buildNumbers.stream()
                .map(numberRecord -> new BuildNumberEntry(
                        numberRecord.getBuildNumber(),
                        numberRecord.getStarted(),
                        numberRecord.getCreatedBy(),
                        mapToBuildBundleEntries(numberRecord.getBundles())
                ))
                .toList();
    }

    @NonNull
    private static List<BuildBundleEntry> mapToBuildBundleEntries(@NonNull List<BuildNumberBundleRecord> bundleRecords) {
        return bundleRecords.stream()
                .map(bundleRecord -> new BuildBundleEntry(
                        BundleConfigurationUtil.extractProjectKey(bundleRecord.getBundleRepo()),
                        bundleRecord.getBundleName(),
                        bundleRecord.getBundleVersion()
                ))
                .toList();
    }

    /**
     * Name, project and startedBefore are mandatory
     */
    private void validateNumbersModel(@NonNull BuildNumbersModel numbersModel) {
        // Checks run in order: name, project, project existence (log only), startedBefore, the two
        // limits, then admin rights. A non-admin with a malformed body therefore gets 400, not
        // 403.
        if (StringUtils.isBlank(numbersModel.getBuildName())) {
            throw new BadRequestException("Name is required");
        }
        if (StringUtils.isBlank(numbersModel.getProject())) {
            throw new BadRequestException("Project is required");
        }
        // projectKey is used to resolve the build-info repository.
        checkProjectExists(numbersModel.getProject());
        if (numbersModel.getStartedBefore() == null) {
            throw new BadRequestException("Started before is required");
        }
        Long limit = numbersModel.getLimit();
        // For example, limit 0 or 6000 is rejected with 400 while 5000 is accepted; a null limit
        // is left for getBuildNumbers to default.
        if (limit != null && (limit < 1 || limit > BUILD_NUMBERS_LIMIT_MAX)) {
            throw new BadRequestException("Limit must be between 1 and " + BUILD_NUMBERS_LIMIT_MAX);
        }
        Long bundlesLimit = numbersModel.getReleaseBundlesLimit();
        if (bundlesLimit != null && (bundlesLimit < 1 || bundlesLimit > BUILD_NUMBERS_BUNDLES_LIMIT_MAX)) {
            throw new BadRequestException("Bundles limit must be between 1 and " + BUILD_NUMBERS_BUNDLES_LIMIT_MAX);
        }
        verifyProjectAdmin(numbersModel.getProject());
    }

    @NonNull
    private static String getStartedFormatted(@NonNull String started) {
        // Any parse failure, of any exception type, becomes a 400 that keeps the original
        // exception as its cause.
        try {
            return BuildInfoUtils.formatBuildTime(started);
        } catch (Exception e) {
            throw new BadRequestException("Invalid started time: " + started, e);
        }
    }

    private String verifyDeleteParams(@Nullable String started, @Nullable String projectKey) {
        // The checks run in the same order as in validateNumbersModel, so bad input gets 400
        // before the admin check can give 403.
        if (StringUtils.isBlank(projectKey)) {
            throw new BadRequestException("Project is required");
        }
        checkProjectExists(projectKey);
        if (StringUtils.isBlank(started)) {
            throw new BadRequestException("Started is required");
        }
        verifyProjectAdmin(projectKey);
        return getStartedFormatted(started);
    }

    // Maps the addon's delete result to a status: 200 on full success, 206 when the delete failed
    // but at least one artifact was removed, and a RestException with 500 when nothing was
    // removed.
    private static int getOrThrowStatusCode(BuildDeleteNumberResult result) {
        return switch (result.getStatus()) {
            case SUCCESS ->
                    // The build-info component and all the related artifacts were deleted successfully.
                    HttpStatus.SC_OK;
            case FAILURE_BUILD_INFO -> {
                // With deletedArtifactsCount 2 this yields 206; with 0 it throws 500. The assert
                // runs only when the JVM has assertions enabled.
                if (result.getDeletedArtifactsCount() > 0) {
                    // Failed to delete the build-info component, but deleted some of the related artifacts.
                    yield HttpStatus.SC_PARTIAL_CONTENT;
                }
                // No artifact was deleted; this is expected only for a build without artifacts.
                assert result.getTotalArtifactsCount() == 0 : "Unexpected artifacts count: " +
                        result.getTotalArtifactsCount();
                throw new RestException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Failed to delete the build");
            }
            case FAILURE_ARTIFACTS -> {
                // For example, 0 of 5 remaining artifacts deleted gives a 500 whose message names
                // the 5.
                if (result.getDeletedArtifactsCount() > 0) {
                    // Failed to delete all artifacts, but at least some of them were deleted.
                    yield HttpStatus.SC_PARTIAL_CONTENT;
                }
                // No artifact was deleted - treat this as a total failure, like any other internal server error.
                throw new RestException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                        "Failed to delete any of the remaining " + result.getTotalArtifactsCount() + " build artifacts");
            }
        };
    }

    /**
     * @param projectKeysToEntities - may not contain key - when project was deleted (empty)
     */
    @NonNull
    private static String resolveProjectName(@NonNull String projectKey,
            @NonNull BuildNameAndRepo buildNameAndRepo,
            @NonNull Map<String, ProjectEntity> projectKeysToEntities) {
        // A key missing from the map means the project no longer exists, so the key itself is
        // returned as the name and a lookup failure never fails the listing.
        ProjectEntity project = projectKeysToEntities.get(projectKey);
        if (Objects.isNull(project)) {
            log.info("Retrieving Build {} for deleted project key {}", buildNameAndRepo, projectKey);
            return projectKey;
        }
        return project.getName();
    }

    private void checkProjectExists(@NonNull String projectKey) {
        // Only logs; a missing project never stops the request, and the later admin check and
        // repository lookup decide the outcome.
        if (!projectsService.isProjectExists(projectKey)) {
            log.info("Project does not exist, will continue regardless: {}", projectKey);
        }
    }
}
