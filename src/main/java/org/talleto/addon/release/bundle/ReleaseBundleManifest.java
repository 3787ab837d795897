package org.talleto.addon.release.bundle;

import java.util.List;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

/**
 * A release bundle's manifest, stored as {@code <repoKey>/<name>/<version>/release-bundle.json}.
 *
 * @param project   the project of a v2 bundle; null means {@code default}
 * @param artifacts the bundle's artifacts, each {@code <repoKey>/<path>} of a stored file
 */
public record ReleaseBundleManifest(String name, String version, String project, List<String> artifacts) {

    public static final String FILE_NAME = "release-bundle.json";
    public static final String V1_REPO = "release-bundles";

    public static RepoPath manifestPath(String repoKey, String name, String version) {
        return RepoPathFactory.create(repoKey, name + "/" + version + "/" + FILE_NAME);
    }
}
