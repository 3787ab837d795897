package org.jfrog.app.service.trust.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the service-trust library's exchange request (see README): the pairing token the registering side
 * hands to the creating side's exchange URL.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeTokenRequest {
    @JsonProperty("pairing_token")
    private String pairingToken;
}
