package org.talleto.build.service;

import java.util.Map;

import org.talleto.repo.RepoPath;

/**
 * The build-infos: JSON files in the build-info repository of their project.
 */
public interface InternalBuildService {

    /**
     * @return {@code artifactory-build-info} for the project {@code default} (or none), else {@code <project>-build-info}
     */
    String getBuildInfoRepoKeyByProject(String projectKey, boolean unused);

    /**
     * @return the readable build-infos ({@code *.json}) of the repository, by their paths
     */
    Map<RepoPath, BuildInfo> getBuilds(String repoKey);
}
