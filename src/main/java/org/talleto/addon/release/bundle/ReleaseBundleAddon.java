/*
 * Declares the air-gap release bundle operations: import from a stream or a file, export, export
 * status and deletion of the exported archive. v1 bundles are addressed by name and version; v2
 * bundles also by storing repository and project.
 */
package org.talleto.addon.release.bundle;

import java.io.File;
import java.io.InputStream;

import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleException;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleExportStatusModel;
import org.talleto.api.rest.release.airgap.ArtifactoryAirGapV2RequestModel;

/**
 * Release bundles across an air gap: exports write a bundle's archive, imports read one and store the bundle. Both
 * run in the background; a missing bundle or export is a {@link org.talleto.rest.exception.NotFoundException}.
 */
public interface ReleaseBundleAddon {

    /**
     * With dryRun the archive is only validated and nothing is stored.
     */
    void airGapReleaseBundleImport(InputStream in, boolean dryRun) throws AirGapReleaseBundleException;

    void airGapReleaseBundleFileSystemImport(File importFile, boolean dryRun) throws AirGapReleaseBundleException;

    void triggerAirGapReleaseBundleExport(String name, String version) throws AirGapReleaseBundleException;

    void deleteReleaseBundleExportedFile(String name, String version) throws AirGapReleaseBundleException;

    /**
     * artifactoryUrl is the base the implementation puts in front of /api/download/ to build the
     * link of a completed export.
     */
    AirGapReleaseBundleExportStatusModel getAirGapExportStatus(String name, String version, String artifactoryUrl)
            throws AirGapReleaseBundleException;

    /**
     * Reports the import state of bundle name/version; with no state in memory, a stored manifest
     * counts as complete.
     */
    CloseTransactionStatusResponse checkCloseTransactionStatus(String name, String version);

    void triggerAirGapReleaseBundleV2Export(String name, String version, String storingRepository, String projectKey,
            ArtifactoryAirGapV2RequestModel request) throws AirGapReleaseBundleException;

    void deleteReleaseBundleV2ExportedFile(String name, String version, String storingRepository, String projectKey)
            throws AirGapReleaseBundleException;

    AirGapReleaseBundleExportStatusModel getAirGapV2ExportStatus(String name, String version, String storingRepository,
            String projectKey, String artifactoryUrl) throws AirGapReleaseBundleException;
}
