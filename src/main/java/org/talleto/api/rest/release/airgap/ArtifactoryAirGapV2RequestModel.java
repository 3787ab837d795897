package org.talleto.api.rest.release.airgap;

/**
 * The options of a v2 export; the export knows none yet, so the body is {@code {}}.
 */
public class ArtifactoryAirGapV2RequestModel {
}
