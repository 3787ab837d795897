package org.talleto.api.replicator;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Getter;

/**
 * Whether the licence allows PDN, and until when.
 */
@Getter
@Builder(builderClassName = "Builder")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PdnLicenseCheckResponse {
    private final boolean pdnAllowedByLicense;
    private final String validUntil;
}
