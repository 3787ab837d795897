/*
 * Admin REST endpoints that move release bundles between disconnected installations: import from
 * an uploaded stream or from a file in the import directory, trigger and delete exports, and
 * report export and import status. Every handler starts with AolUtils.assertNotAol and fetches
 * ReleaseBundleAddon from AddonsManager at call time. Two handlers share POST /import and are told
 * apart by content type: an octet stream is imported directly, while a JSON request names a file
 * on disk. A file-system import whose file is absent on this node is forwarded to other nodes
 * through HaCommonAddon, and the node that receives that forwarded call does not forward it again.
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

import java.io.File;
import java.io.InputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.release.bundle.ReleaseBundleAddon;
import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleException;
import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleValidationException;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleExportStatusModel;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleImportStatusModel;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleStatus;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.util.AolUtils;
import org.talleto.util.HttpUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path(AirGapReleaseBundleResource.PATH_ROOT)
@Slf4j
@Component
@Scope("prototype")
public class AirGapReleaseBundleResource {

    /**
     * Also used by the class-level Path annotation, so changing it moves every endpoint here.
     */
    public static final String PATH_ROOT = "release";

    private final AddonsManager addonsManager;

    @Context
    private HttpServletRequest servletRequest;

    @Inject
    public AirGapReleaseBundleResource(@NonNull AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @POST
    @RolesAllowed("admin")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/import")
    public Response importReleaseBundleFromStream(
            @QueryParam("dry_run") boolean dryRun, @NonNull InputStream inputStream) throws AirGapReleaseBundleException {
        AolUtils.assertNotAol("Import release bundle");

        ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);

        // Validation failures become 400 Bad Request; any other AirGapReleaseBundleException
        // propagates to the caller unchanged.
        try {
            releaseBundleAddon.airGapReleaseBundleImport(inputStream, dryRun);
            return Response.accepted().build();
        } catch (AirGapReleaseBundleValidationException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Called by other cluster nodes (role ha) when they forward an import. Propagate is false, so
     * a node that also lacks the file answers with the NotFoundException instead of forwarding
     * again.
     */
    @POST
    @RolesAllowed({"ha"})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/internal/import")
    public Response propagatedImportReleaseBundleFromFileSystem(
            @QueryParam("dry_run") boolean dryRun, @QueryParam("file_name") @DefaultValue("") @NonNull String importFileName)
            throws AirGapReleaseBundleException {
        return importReleaseBundleFromFileSystemInner(dryRun, importFileName, false);
    }

    @POST
    @RolesAllowed("admin")
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/import")
    public Response importReleaseBundleFromFileSystem(
            @QueryParam("dry_run") boolean dryRun, @QueryParam("file_name") @DefaultValue("") @NonNull String importFileName)
            throws AirGapReleaseBundleException {
        // Public entry point: an omitted file_name defaults to the empty string, which validation
        // rejects with 400. Propagate is true, so a file missing on this node is looked for on
        // other nodes.
        return importReleaseBundleFromFileSystemInner(dryRun, importFileName, true);
    }

    @POST
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("export/{name}/{version}")
    public Response exportReleaseBundle(
            @PathParam("name") String bundleName, @PathParam("version") String bundleVersion) throws AirGapReleaseBundleException {
        AolUtils.assertNotAol("Export release bundle");

        try {
            ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
            releaseBundleAddon.triggerAirGapReleaseBundleExport(bundleName, bundleVersion);
            // Replies 202 Accepted once the addon's trigger call returns.
            return Response.status(HttpStatus.SC_ACCEPTED).build();
        } catch (AirGapReleaseBundleException e) {
            // The failure is logged at error level without the stack trace, then at debug level
            // with it, and the same exception is rethrown.
            String errorMessage = String.format("An error occurred while triggering release bundle export for %s/%s: %s", bundleName, bundleVersion, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

    @DELETE
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("export/{name}/{version}")
    public Response deleteExportedReleaseBundleFile(@PathParam("name") String bundleName, @PathParam("version") String bundleVersion) throws AirGapReleaseBundleException {
        AolUtils.assertNotAol("Delete exported release bundle file");

        try {
            ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
            releaseBundleAddon.deleteReleaseBundleExportedFile(bundleName, bundleVersion);
            // Replies 200 OK with no body when the addon call returns.
            return Response.status(HttpStatus.SC_OK).build();
        } catch (AirGapReleaseBundleException e) {
            String errorMessage = String.format("An error occurred while getting release bundle %s/%s export status: %s", bundleName, bundleVersion, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

    @GET
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("export/{name}/{version}/status")
    public Response getExportStatus(
            @PathParam("name") String bundleName, @PathParam("version") String bundleVersion) throws AirGapReleaseBundleException {
        AolUtils.assertNotAol("Export release bundle");

        ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
        try {
            // getServletContextUrl reads the injected request, so this handler relies on
            // servletRequest being populated for the current call.
            String artifactoryUrl = HttpUtils.getServletContextUrl(servletRequest);
            AirGapReleaseBundleExportStatusModel model = releaseBundleAddon.getAirGapExportStatus(bundleName, bundleVersion, artifactoryUrl);
            return Response.ok(model).build();
        } catch (AirGapReleaseBundleException e) {
            String errorMessage = String.format("An error occurred while getting release bundle %s/%s export status: %s", bundleName, bundleVersion, e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw e;
        }
    }

    @GET
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("import/{name}/{version}/status")
    public Response getImportStatus(
            @PathParam("name") String bundleName, @PathParam("version") String bundleVersion) {
        AolUtils.assertNotAol("Import release bundle");

        ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
        CloseTransactionStatusResponse closeTransactionStatus = releaseBundleAddon.checkCloseTransactionStatus(bundleName, bundleVersion);
        AirGapReleaseBundleImportStatusModel importStatus = new AirGapReleaseBundleImportStatusModel();
        // Maps the close-transaction state to three import states: INPROGRESS and CLOSE_INPROGRESS
        // report in progress, COMPLETE reports completed, and any other value reports failed.
        switch (closeTransactionStatus.getStatus()) {
            case INPROGRESS, CLOSE_INPROGRESS -> importStatus.setStatus(AirGapReleaseBundleStatus.IN_PROGRESS);
            case COMPLETE -> importStatus.setStatus(AirGapReleaseBundleStatus.COMPLETED);
            default -> importStatus.setStatus(AirGapReleaseBundleStatus.FAILED);
        }

        return Response.ok(importStatus).build();
    }

    /**
     * Resolves importFileName against the home's import directory, validates it and imports it.
     * Only a NotFoundException from validation is routed to propagation; 400 errors from
     * validation reach the client directly.
     */
    @NonNull
    private Response importReleaseBundleFromFileSystemInner(boolean dryRun, @NonNull String importFileName,
                                                            boolean propagate) throws AirGapReleaseBundleException {
        AolUtils.assertNotAol("Import release bundle");

        File baseImportDir = ContextHelper.get().getArtifactoryHome().getImportDir();
        File importFile = new File(baseImportDir, importFileName);

        try {
            validateImportFromFileSystemRequest(importFileName, baseImportDir, importFile);
        } catch (NotFoundException e) {
            return propagateOrRethrowIfNeeded(importFileName, dryRun, propagate, e);
        }

        ReleaseBundleAddon releaseBundleAddon = addonsManager.addonByType(ReleaseBundleAddon.class);
        try {
            // Validation failures from the addon become 400; other addon exceptions propagate.
            releaseBundleAddon.airGapReleaseBundleFileSystemImport(importFile, dryRun);
            return Response.accepted().build();
        } catch (AirGapReleaseBundleValidationException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Returns 202 when another node accepted the forwarded import. Otherwise it rethrows the
     * original NotFoundException, which happens when propagate is false or no node succeeded.
     */
    private Response propagateOrRethrowIfNeeded(@NonNull String importFileName, boolean dryRun, boolean propagate, @NonNull NotFoundException e) {
        if (propagate) {
            log.info("File {} not found on current node. will try to propagate the request to other nodes", importFileName);
            boolean successfulPropagation = addonsManager.addonByType(HaCommonAddon.class).
                    propagateAirGapImportFromFileSystem(importFileName, dryRun);
            if (!successfulPropagation) {
                throw e;
            } else {
                return Response.accepted().build();
            }
        }
        throw e;
    }

    /**
     * Checks run in a fixed order, and each one throws at once. An empty name fails first with
     * 400. The parent check limits imports to files directly in the import directory: sub/a.zip
     * has the parent import/sub, and ../a.zip has the parent import/.., so both fail with 400.
     * Existence is checked next, so only a missing file raises NotFoundException and can trigger
     * propagation. Last, a directory with that name fails with 400.
     */
    private void validateImportFromFileSystemRequest(@NonNull String importFileName, @NonNull File baseImportDir, @NonNull File importFile) {
        if (importFileName.isEmpty()) {
            throw new BadRequestException("Please specify a proper import file name");
        }
        if (!importFile.getParentFile().equals(baseImportDir)) {
            throw new BadRequestException("The file: '" + importFileName + "' must be located directly under the Artifactory import directory");
        }
        if (!importFile.exists()) {
            throw new NotFoundException("File: '" + importFileName + "' not found");
        }

        if (!importFile.isFile()) {
            throw new BadRequestException("Cannot import from: '" + importFileName + "'. Please specify a proper import file");
        }
    }
}
