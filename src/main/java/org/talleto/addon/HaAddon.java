package org.talleto.addon;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * HA: the nodes of setting {@code haPeers}, which call each other with the shared {@code haToken}.
 */
public interface HaAddon {

    boolean isHaEnabled();

    boolean isHaAuthentication();

    /**
     * GETs {@code uri} (below each server's base URL) from each server.
     *
     * @return the JSON answers read as {@code type}, in the servers' order; null for a server that did not answer 200
     */
    <T> List<T> propagateGetRequest(List<ArtifactoryServer> servers, String uri, String methodName, Class<T> type);
}
