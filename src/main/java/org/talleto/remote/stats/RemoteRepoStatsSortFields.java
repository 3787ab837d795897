/*
 * Maps each accepted sort field name to an ascending comparator over per-repository results; the
 * statistics service picks one by name, reverses it for descending order and breaks ties by
 * repository key.
 */
package org.talleto.remote.stats;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import org.talleto.remote.stats.RemoteRepoStatsQueryResult.RepoResult;

/**
 * The fields remote repository statistics sort by, and how.
 */
public final class RemoteRepoStatsSortFields {

    /**
     * Keys match the RepoResult component names exactly and are case-sensitive; ImmutableMap keeps
     * this insertion order when iterated.
     */
    static final Map<String, Comparator<RepoResult>> COMPARATORS = ImmutableMap.<String, Comparator<RepoResult>>builder()
            .put("repoKey", Comparator.comparing(RepoResult::repoKey))
            .put("totalRequests", Comparator.comparingLong(RepoResult::totalRequests))
            .put("successfulRequests", Comparator.comparingLong(RepoResult::successfulRequests))
            .put("failedRequests", Comparator.comparingLong(RepoResult::failedRequests))
            .put("errorRate", Comparator.comparingDouble(RepoResult::errorRate))
            .put("avgResponseTimeMs", Comparator.comparingLong(RepoResult::avgResponseTimeMs))
            .put("avgTtfbMs", Comparator.comparingLong(RepoResult::avgTtfbMs))
            .put("totalResponseSize", Comparator.comparingLong(RepoResult::totalResponseSize))
            .put("avgTransferRate", Comparator.comparingLong(RepoResult::avgTransferRate))
            .build();

    /**
     * A view of the map's keys, so it lists exactly the names the comparator lookup accepts.
     */
    public static final Set<String> ALL = COMPARATORS.keySet();

    private RemoteRepoStatsSortFields() {
    }
}
