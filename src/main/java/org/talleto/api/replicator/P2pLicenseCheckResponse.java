package org.talleto.api.replicator;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Getter;

/**
 * Whether the licence allows P2P, and until when.
 */
@Getter
@Builder(builderClassName = "Builder")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class P2pLicenseCheckResponse {
    private final boolean p2pAllowedByLicense;
    private final String validUntil;
}
