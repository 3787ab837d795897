/*
 * Mutable holder of an air-gap release bundle import's status.
 */
package org.talleto.api.rest.release.airgap;

import lombok.Data;

@Data
public class AirGapReleaseBundleImportStatusModel {
    private AirGapReleaseBundleStatus status;
}
