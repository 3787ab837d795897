/*
 * Carries a single pairing token in request and response bodies, read and written in JSON under
 * the key pairing_token through the annotated constructor.
 */
package org.talleto.rest.resource.servicetrust;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class PairingToken {
    @JsonProperty(value = "pairing_token")
    private final String pairingToken;

    @ConstructorProperties("pairingToken")
    public PairingToken(String pairingToken) {
        this.pairingToken = pairingToken;
    }
}
