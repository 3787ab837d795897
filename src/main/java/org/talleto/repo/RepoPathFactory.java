/*
 * Normalizes paths before building RepoPath values: backslashes become slashes, outer slashes are
 * stripped and a null path becomes the root.
 */
package org.talleto.repo;

import org.apache.commons.lang3.StringUtils;

public final class RepoPathFactory {

    private RepoPathFactory() {
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPath(repoKey, StringUtils.strip(StringUtils.defaultString(path).replace('\\', '/'), "/"));
    }

    public static RepoPath create(String repoKey) {
        return create(repoKey, "");
    }

    /**
     * @param fullPath {@code repoKey/path}
     */
    public static RepoPath fromFullPath(String fullPath) {
        String stripped = StringUtils.strip(fullPath, "/");
        // E.g. /libs/a/b/ gives repoKey libs and path a/b, while libs alone gives the root of
        // libs.
        return create(StringUtils.substringBefore(stripped, "/"), StringUtils.substringAfter(stripped, "/"));
    }
}
