package org.talleto.repo.service;

import org.talleto.model.RepoConfig;

public interface InternalRepositoryService {

    /**
     * @return the local or federated repository of the key, or the remote repository whose cache it names
     *         ({@code <remoteKey>-cache}); null for any other key
     */
    RepoConfig localFederatedOrCachedRepoDescriptorByKey(String repoKey);
}
