package org.talleto.descriptor.config;

import java.util.List;

import org.talleto.model.RepoConfig;

/**
 * Read view of the central configuration.
 */
public interface CentralConfigDescriptor {

    String getUrlBase();

    /**
     * @return the federated repositories' base URL, else the general base URL; blank when neither is set
     */
    String getFederatedRepoUrlBaseOrDefault();

    List<RepoConfig> getRepositories();
}
