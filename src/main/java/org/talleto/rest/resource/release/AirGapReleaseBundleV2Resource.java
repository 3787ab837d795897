/*
 * Admin REST endpoints for release bundles of the second format: trigger an export, delete the
 * exported file, and read the export status. Each handler looks up ReleaseBundleAddon through
 * AddonsManager per call. It passes the bundle name and version together with the repository key
 * and project, which default to release-bundles-v2 and default when the query parameters are
 * omitted. An AirGapReleaseBundleException is logged at error level, then at debug level with the
 * stack trace, and rethrown unchanged.
 */
package org.talleto.rest.resource.release;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.release.bundle.ReleaseBundleAddon;
import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleException;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleExportStatusModel;
import org.talleto.api.rest.release.airgap.ArtifactoryAirGapV2RequestModel;
import org.talleto.util.HttpUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path(AirGapReleaseBundleV2Resource.PATH_ROOT)
@Slf4j
@Component
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Scope("prototype")
public class AirGapReleaseBundleV2Resource {

    public static final String PATH_ROOT = "v2/release";

    private final AddonsManager addonsManager;

    @Context
    private HttpServletRequest servletRequest;

    @Inject
    public AirGapReleaseBundleV2Resource(@NonNull AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @POST
    @RolesAllowed("admin")
    @Path("export/{name}/{version}")
    public Response exportReleaseBundleV2(
            @PathParam("name") String rbV2Name, @PathParam("version") String rbV2Version,
            @QueryParam("repository_key") @DefaultValue("release-bundles-v2") String storingRepository,
            @QueryParam("project") @DefaultValue("default") String projectKey,
            @NonNull ArtifactoryAirGapV2RequestModel airGapV2RequestModel) throws AirGapReleaseBundleException {
        try {
            ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
            // The JSON request body is forwarded to the addon as it is, with the storing
            // repository and project. Only AirGapReleaseBundleException is caught and logged;
            // other exceptions pass through without logging.
            releaseBundleAddon.triggerAirGapReleaseBundleV2Export(rbV2Name, rbV2Version,
                    storingRepository, projectKey, airGapV2RequestModel);
            // 202 Accepted is returned as soon as the trigger call returns.
            return Response.status(HttpStatus.SC_ACCEPTED).build();
        } catch (AirGapReleaseBundleException e) {
            String errorMessage = String.format("An error occurred while triggering release bundle v2 export for %s/%s: %s", rbV2Name, rbV2Version, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

    @DELETE
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("export/{name}/{version}")
    public Response deleteExportedReleaseBundleFile(
            @PathParam("name") String rbV2Name, @PathParam("version") String rbV2Version,
            @QueryParam("repository_key") @DefaultValue("release-bundles-v2") String storingRepository,
            @QueryParam("project") @DefaultValue("default") String projectKey) throws AirGapReleaseBundleException {
        try {
            ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
            // The repository and project come from query parameters with the same defaults as
            // export, and 200 OK with no body follows when the call returns.
            releaseBundleAddon.deleteReleaseBundleV2ExportedFile(rbV2Name, rbV2Version, storingRepository, projectKey);
            return Response.status(HttpStatus.SC_OK).build();
        } catch (AirGapReleaseBundleException e) {
            String errorMessage = String.format("An error occurred while getting release bundle %s/%s export status: %s", rbV2Name, rbV2Version, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

    @GET
    @RolesAllowed("admin")
    @Path("export/{name}/{version}/status")
    public Response getExportStatus(
            @PathParam("name") String rbV2Name, @PathParam("version") String rbV2Version,
            @QueryParam("repository_key") @DefaultValue("release-bundles-v2") String storingRepository,
            @QueryParam("project") @DefaultValue("default") String projectKey) throws AirGapReleaseBundleException {
        ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
        try {
            // The base URL is taken from the injected request and passed to the addon along with
            // the bundle coordinates.
            String artifactoryUrl = HttpUtils.getServletContextUrl(servletRequest);
            AirGapReleaseBundleExportStatusModel model = releaseBundleAddon.getAirGapV2ExportStatus(
                    rbV2Name, rbV2Version, storingRepository, projectKey, artifactoryUrl
            );
            return Response.ok(model).build();
        } catch (AirGapReleaseBundleException e) {
            String errorMessage = String.format("An error occurred while getting release bundle v2 %s/%s export status: %s", rbV2Name, rbV2Version, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

}
