/*
 * A Lombok bean pairing auth provider and service registry details, serialized under snake_case
 * JSON keys.
 */
package org.talleto.rest.resource.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Object to hold Data of enterprise plus services.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EnterprisePlusServiceInfo {
    /**
     * Both the newer and the codehaus Jackson annotations name the same key, so either library
     * maps this field to "auth_provider".
     */
    @JsonProperty("auth_provider")
    @org.codehaus.jackson.annotate.JsonProperty("auth_provider")
    private AuthProviderInfo authProviderInfo;

    @JsonProperty("service_registry")
    @org.codehaus.jackson.annotate.JsonProperty("service_registry")
    private ServiceRegistryInfo serviceRegistryInfo;
}
