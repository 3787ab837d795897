package org.talleto.util.bundles;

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
}
