package org.jfrog.app.service.trust.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the service-trust library's exchange response (see README): the access token given for a pairing
 * token.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
}
