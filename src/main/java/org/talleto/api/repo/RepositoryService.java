package org.talleto.api.repo;

import java.util.List;

import org.talleto.model.RepoConfig;

public interface RepositoryService {

    /**
     * @return the repository's config, null for an unknown or null key
     */
    RepoConfig getRepoConfigByKey(String repoKey);

    List<RepoConfig> getRepoConfigs();
}
