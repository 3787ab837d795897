/*
 * States shared by air-gap release bundle export and import.
 */
package org.talleto.api.rest.release.airgap;

public enum AirGapReleaseBundleStatus {
    IN_PROGRESS, COMPLETED, FAILED
}
