/*
 * Looks repositories up by scanning the central configuration's repository list on each call,
 * taking the first exact, case-sensitive key match.
 */
package org.talleto.repo.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.model.RepoConfig;

/**
 * The repositories that {@code etc/config.json} declares.
 */
@Service
@RequiredArgsConstructor
public class RepositoryServiceImpl implements RepositoryService, InternalRepositoryService {

    private final CentralConfigService centralConfigService;

    @Override
    public RepoConfig getRepoConfigByKey(String repoKey) {
        return getRepoConfigs().stream().filter(repo -> repo.getKey().equals(repoKey)).findFirst().orElse(null);
    }

    @Override
    public List<RepoConfig> getRepoConfigs() {
        return centralConfigService.getDescriptor().getRepositories();
    }

    @Override
    public RepoConfig localFederatedOrCachedRepoDescriptorByKey(String repoKey) {
        RepoConfig repo = getRepoConfigByKey(repoKey);
        if (repo != null && (RepoConfig.LOCAL.equals(repo.getType()) || RepoConfig.FEDERATED.equals(repo.getType()))) {
            return repo;
        }
        // The -cache fallback runs only for keys with no configuration of their own; e.g.
        // maven-cache resolves to the remote repository maven, while a configured key of any other
        // type, such as a remote's own key, returns null.
        RepoConfig remote = repo == null ? getRepoConfigByKey(StringUtils.removeEnd(repoKey, "-cache")) : null;
        return remote != null && RepoConfig.REMOTE.equals(remote.getType()) ? remote : null;
    }
}
