package org.talleto.api.rest.release.airgap;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * @param downloadUrl where the archive downloads from, once the export completed
 * @param error       why the export failed
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AirGapReleaseBundleExportStatusModel(AirGapReleaseBundleStatus status, String downloadUrl, String error) {
}
