package org.talleto.api.request;

import org.talleto.repo.RepoPath;

/**
 * An in-process download request of a stored file.
 */
public record InternalArtifactoryRequest(RepoPath repoPath) {
}
