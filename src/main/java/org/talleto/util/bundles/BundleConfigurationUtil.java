package org.talleto.util.bundles;

import org.apache.commons.lang3.StringUtils;

public final class BundleConfigurationUtil {

    private static final String RELEASE_BUNDLES_V2 = "release-bundles-v2";

    private BundleConfigurationUtil() {
    }

    /**
     * @return true for {@code release-bundles-v2} and a project's {@code <project>-release-bundles-v2}
     */
    public static boolean isReleaseBundlesV2RepoKey(String repoKey) {
        return repoKey != null && (repoKey.equals(RELEASE_BUNDLES_V2) || repoKey.endsWith("-" + RELEASE_BUNDLES_V2));
    }

    /**
     * @return the project of a release bundle repository: {@code p} for {@code p-release-bundles-v2}, else {@code default}
     */
    public static String extractProjectKey(String bundleRepoKey) {
        String suffix = "-" + RELEASE_BUNDLES_V2;
        return bundleRepoKey.endsWith(suffix) ? StringUtils.removeEnd(bundleRepoKey, suffix) : "default";
    }
}
