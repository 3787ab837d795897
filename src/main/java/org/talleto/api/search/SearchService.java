package org.talleto.api.search;

import java.util.List;

import com.jfrog.build.model.BuildNameAndRepo;
import com.jfrog.build.model.BuildNumberRecord;

/**
 * Searches of the stored build-infos.
 */
public interface SearchService {

    /**
     * @param repoKeys  build-info repositories; empty for all of them
     * @param buildName null or blank for all, an exact name, or a prefix ending in {@code *}
     * @return the distinct names with their repositories, by name then repository
     */
    List<BuildNameAndRepo> getBuildNames(List<String> repoKeys, String buildName, Long offset, Long limit);

    /**
     * @return the runs of the build started after {@code startedAfter} and before {@code startedBefore} (epoch
     * milliseconds), oldest first, each with at most {@code bundlesLimit} release bundles that hold any of its artifacts
     */
    List<BuildNumberRecord> getBuildNumbers(String repoKey, String buildName, Long startedBefore,
            boolean excludeInReleaseBundles, long startedAfter, long limit, long bundlesLimit);
}
