/*
 * Stores full-sync and dry-run compare-result files at the root of the full-sync system repository
 * through FileService, setting properties on each file after writing it. Dry-run files must end in
 * compare-result.json and get jpdId, localRepoKey and remoteRepoKey; full-sync files get eventId.
 * Storage failures become DryFullSyncException or FullSyncException by file kind, and downloads
 * are served by an internal request to DownloadService.
 */
package org.talleto.federation;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.rest.exception.RestException;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.FileService;

/**
 * Full-sync files lie at the root of the full-sync system repository, with their event id or dry-run origin as
 * properties.
 */
@Service
@RequiredArgsConstructor
public class FederatedFullSyncRepoServiceImpl implements FederatedFullSyncRepoService {

    private static final String REPO_KEY = SystemRepoConfig.FULL_SYNC_INFO.getRepoKey();
    private static final String COMPARE_RESULT_SUFFIX = "compare-result.json";

    private final FileService fileService;
    private final RepositoryService repositoryService;
    private final DownloadService downloadService;

    @Override
    public Map<String, String> getFullSyncFileProperty(String repoKey, String fileName) {
        RepoConfig repo = repositoryService.getRepoConfigByKey(repoKey);
        RepoPath path = RepoPathFactory.create(repoKey, fileName);
        // Looks in the named federated repository itself, not in the system repository; a missing
        // repository, a non-federated one or a missing file all give FullSyncException.
        if (repo == null || !RepoConfig.FEDERATED.equals(repo.getType()) || !fileService.exists(path)) {
            throw new FullSyncException("No file %s in a federated repository %s".formatted(fileName, repoKey));
        }
        return fileService.getProperties(path);
    }

    @Override
    public RepoPath deployDryFullSyncFile(String fileName, InputStream in, String jpdId, String localRepoKey, String remoteRepoKey) {
        // Checked before anything is written, so a wrong name leaves the repository untouched.
        if (!fileName.endsWith(COMPARE_RESULT_SUFFIX)) {
            throw new DryFullSyncException("A dry full sync file name must end with " + COMPARE_RESULT_SUFFIX);
        }
        try {
            // String.valueOf turns a null argument into "null", which Map.of accepts where it
            // would reject a null value.
            return deploy(fileName, in, Map.of("jpdId", String.valueOf(jpdId), "localRepoKey", String.valueOf(localRepoKey),
                    "remoteRepoKey", String.valueOf(remoteRepoKey)));
        } catch (StorageException e) {
            // A StorageException from writing the file or setting a property becomes a
            // DryFullSyncException with the same message.
            throw new DryFullSyncException(e.getMessage(), e);
        }
    }

    @Override
    public RepoPath deployFullSyncFile(String fileName, InputStream in, long eventId) {
        try {
            return deploy(fileName, in, Map.of("eventId", String.valueOf(eventId)));
        } catch (StorageException e) {
            throw new FullSyncException(e.getMessage(), e);
        }
    }

    @Override
    public void createFullSyncRepo() {
        File root = fileService.getFile(RepoPathFactory.create(REPO_KEY));
        // An existing directory is accepted as it is, so repeated calls succeed; an error is
        // raised only when mkdirs fails to create the directory.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new FullSyncException("Could not create the system repository " + REPO_KEY);
        }
    }

    @Override
    public Response downloadFullSyncFile(String fileName) {
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        // Redirects are disabled for the internal request; its outcome is collected in the
        // JerseyArtifactoryResponse and checked before the JAX-RS response is built.
        downloadService.process(InternalRequestFactory.createInternalRequestDisableRedirect(RepoPathFactory.create(REPO_KEY, fileName)), response);
        if (response.isError()) {
            // The RestException cause keeps the HTTP status of the failed download for callers.
            throw new FullSyncException(response.getMessage(), new RestException(response.getStatus(), response.getMessage()));
        }
        return response.build();
    }

    @Override
    public void undeployFullSyncFile(String fileName) {
        RepoPath path = RepoPathFactory.create(REPO_KEY, fileName);
        if (!fileService.exists(path)) {
            // A missing file is reported as a FullSyncException before delete is called.
            throw new FullSyncException("No full sync file " + fileName);
        }
        fileService.delete(path, true);
    }

    private RepoPath deploy(String fileName, InputStream in, Map<String, String> properties) {
        RepoPath path = RepoPathFactory.create(REPO_KEY, fileName);
        fileService.write(path, in);
        // Properties are set one call at a time after the content is stored; Map.of gives no fixed
        // order for them.
        properties.forEach((key, value) -> fileService.setProperty(path, key, value));
        return path;
    }
}
