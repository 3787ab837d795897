package org.talleto.addon.retention;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

/**
 * An artifact a policy would archive: repository, folder path ({@code ""} at the root), name, size, and its created
 * and last-downloaded times (epoch millis).
 */
public record ArtifactRetentionCandidate(String repo, String path, String name, long size, long created, long downloaded) {

    public RepoPath toRepoPath() {
        return RepoPathFactory.create(repo, path + "/" + name);
    }
}
