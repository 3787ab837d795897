/*
 * Writes a deployed stream into a configured repository after two checks: the key must resolve to
 * a repository configuration and, when a project key is passed, the repository must carry that
 * same project key. The write is bracketed as a transfer in the graceful shutdown service, and
 * both rejections are thrown before that bracket opens.
 */
package org.talleto.pipelines;

import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.shutdown.GracefulShutdownService;
import org.talleto.storage.fs.service.FileService;

/**
 * Stores files that pipelines deploy.
 */
@Service
@RequiredArgsConstructor
public class InternalPipelinesService {

    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final GracefulShutdownService gracefulShutdownService;

    /**
     * Stores the content at {@code pipeRepo/fileName}. The repository must exist and, when a project is given,
     * belong to it.
     */
    public void saveContent(String fileName, String pipeRepo, String projectKey, InputStream content)
            throws RepoRejectException {
        RepoConfig repo = repositoryService.getRepoConfigByKey(pipeRepo);
        if (repo == null) {
            throw new RepoRejectException(HttpStatus.SC_NOT_FOUND, "Repository " + pipeRepo + " not found");
        }
        // A null project key skips this check; a repository whose own project key is null fails it
        // whenever one is passed, giving 403.
        if (projectKey != null && !projectKey.equals(repo.getProjectKey())) {
            throw new RepoRejectException(HttpStatus.SC_FORBIDDEN, "Repository " + pipeRepo + " is not in project " + projectKey);
        }
        gracefulShutdownService.transferStarted();
        try {
            fileService.write(RepoPathFactory.create(pipeRepo, fileName), content);
        } finally {
            gracefulShutdownService.transferEnded();
        }
    }
}
