package org.talleto.storage.db.servers.model;

import lombok.Value;

/**
 * An HA node: its id and base URL ({@code http://host:port/artifactory}).
 */
@Value
public class ArtifactoryServer {
    String serverId;
    String baseUrl;
}
