package org.talleto.repo.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.model.RepoConfig;

/**
 * The repositories that {@code etc/config.json} declares.
 */
@Service
@RequiredArgsConstructor
public class RepositoryServiceImpl implements RepositoryService {

    private final CentralConfigService centralConfigService;

    @Override
    public RepoConfig getRepoConfigByKey(String repoKey) {
        return getRepoConfigs().stream().filter(repo -> repo.getKey().equals(repoKey)).findFirst().orElse(null);
    }

    @Override
    public List<RepoConfig> getRepoConfigs() {
        return centralConfigService.getDescriptor().getRepositories();
    }
}
