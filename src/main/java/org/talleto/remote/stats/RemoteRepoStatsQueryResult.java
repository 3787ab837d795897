/*
 * Nested immutable records shape the statistics answer: totals over all matched repositories, one
 * result per repository on the requested page, and optionally a per-day series for each.
 */
package org.talleto.remote.stats;

import java.util.List;
import java.util.Map;

/**
 * One page of remote repository statistics, the figures of all matched repositories, and the page applied.
 */
public record RemoteRepoStatsQueryResult(String startDate, String endDate, int offset, int limit,
                                         long totalMatchedRepos, GlobalStats globalStats, List<RepoResult> repos) {

    /**
     * errorRate is failed over total requests, from 0 to 1; both status maps are null unless a
     * status breakdown was requested.
     */
    public record GlobalStats(long totalRequests, long successfulRequests, long failedRequests, double errorRate,
                              long avgResponseTimeMs, long avgTtfbMs, long totalResponseSize, int repoCount,
                              Map<Integer, Long> byStatus, Map<String, Long> byStatusGroup) {
    }

    public record RepoResult(String repoKey, String packageType, long totalRequests, long successfulRequests,
                             long failedRequests, double errorRate, long avgResponseTimeMs, long avgTtfbMs,
                             long totalResponseSize, long avgTransferRate, Map<Integer, Long> byStatus,
                             Map<String, Long> byStatusGroup, List<DayResult> daily) {
    }

    /**
     * date is the ISO calendar date of a UTC day; RepoResult carries null instead of this list
     * unless a daily breakdown was asked for.
     */
    public record DayResult(String date, long totalRequests, long avgResponseTimeMs, long avgTtfbMs,
                            long totalResponseSize, Map<Integer, Long> byStatus, Map<String, Long> byStatusGroup) {
    }
}
