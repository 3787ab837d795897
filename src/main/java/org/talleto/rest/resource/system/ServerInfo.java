/*
 * Read-only value with getters and a builder; ConstructorProperties on the all-args constructor
 * names its five parameters in order for property-to-argument mapping.
 */
package org.talleto.rest.resource.system;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"serverId", "hostname", "baseUrl", "npmBaseUrl", "isSkipDockerDns"})))
public class ServerInfo {
    private String serverId;
    private String hostname;
    private String baseUrl;
    private String npmBaseUrl;
    private boolean isSkipDockerDns;
}
