package org.talleto.repo;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * An item of a repository: its repository key and its path inside the repository ({@code ""} for the root).
 */
@Value
public class RepoPath {
    String repoKey;
    String path;

    public String toPath() {
        return path.isEmpty() ? repoKey : repoKey + "/" + path;
    }

    public String getName() {
        return StringUtils.substringAfterLast("/" + path, "/");
    }

    public boolean isRoot() {
        return path.isEmpty();
    }

    public RepoPath getParent() {
        return isRoot() ? null : RepoPathFactory.create(repoKey, StringUtils.substringBeforeLast("/" + path, "/"));
    }

    @Override
    public String toString() {
        return toPath();
    }
}
