package org.talleto.federation;

import java.io.InputStream;
import java.util.Map;

import jakarta.ws.rs.core.Response;

import org.talleto.repo.RepoPath;

/**
 * The full-sync system repository ({@code jfrog-full-sync-info}): full-sync and dry-run compare-result files.
 */
public interface FederatedFullSyncRepoService {

    /**
     * @return the properties of the file {@code fileName} of the federated repository
     */
    Map<String, String> getFullSyncFileProperty(String repoKey, String fileName);

    RepoPath deployDryFullSyncFile(String fileName, InputStream in, String jpdId, String localRepoKey, String remoteRepoKey);

    RepoPath deployFullSyncFile(String fileName, InputStream in, long eventId);

    void createFullSyncRepo();

    /**
     * @throws FullSyncException with a {@link org.talleto.rest.exception.RestException} cause carrying the status
     */
    Response downloadFullSyncFile(String fileName);

    void undeployFullSyncFile(String fileName);
}
