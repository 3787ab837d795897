/*
 * Converts a domain stats query result into the REST response tree: a time range, pagination, a
 * global summary, and per-repo entries that may carry daily rows. Status-code maps keyed by
 * Integer are rebuilt as TreeMaps keyed by the code's string form, so JSON object keys come out as
 * sorted strings. Status-group maps are passed through as they are. A null daily list or a null
 * status map stays null rather than becoming empty. Every member is static and the constructor is
 * private, so the class is only used through toResponse.
 */
package org.talleto.rest.resource.stats;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.talleto.remote.stats.RemoteRepoStatsQueryResult;
import org.talleto.rest.resource.stats.dto.RemoteRepoStatsResponse;

/**
 * Maps domain query result to the REST response contract.
 * <p>
 * Every field is mapped by hand.
 */
public final class RemoteRepoStatsResponseMapper {

    /**
     * Private so the class cannot be instantiated.
     */
    private RemoteRepoStatsResponseMapper() {
    }

    /**
     * Map domain result to REST response.
     */
    public static RemoteRepoStatsResponse toResponse(RemoteRepoStatsQueryResult result) {
        // The pagination total is taken from totalMatchedRepos, not counted from the repos list.
        // Offset and limit are echoed from the result rather than from the incoming request.
        return RemoteRepoStatsResponse.builder()
                .timeRange(RemoteRepoStatsResponse.TimeRange.builder()
                        .startDate(result.startDate())
                        .endDate(result.endDate())
                        .build())
                .pagination(RemoteRepoStatsResponse.Pagination.builder()
                        .offset(result.offset())
                        .limit(result.limit())
                        .total(result.totalMatchedRepos())
                        .build())
                .summary(mapSummary(result.globalStats()))
                .repos(result.repos().stream()
                        .map(RemoteRepoStatsResponseMapper::mapRepo)
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * The global stats are read without a null check, so result.globalStats() must be non-null.
     * Only byStatus is re-keyed; byStatusGroup is copied as-is.
     */
    private static RemoteRepoStatsResponse.Summary mapSummary(RemoteRepoStatsQueryResult.GlobalStats gs) {
        return RemoteRepoStatsResponse.Summary.builder()
                .totalRequests(gs.totalRequests())
                .successfulRequests(gs.successfulRequests())
                .failedRequests(gs.failedRequests())
                .errorRate(gs.errorRate())
                .avgResponseTimeMs(gs.avgResponseTimeMs())
                .avgTtfbMs(gs.avgTtfbMs())
                .totalResponseSize(gs.totalResponseSize())
                .repoCount(gs.repoCount())
                .byStatus(toStringKeyMap(gs.byStatus()))
                .byStatusGroup(gs.byStatusGroup())
                .build();
    }

    /**
     * Per-repo entries add avgTransferRate, which the summary lacks. Their daily field stays null
     * when the domain repo has no daily list.
     */
    private static RemoteRepoStatsResponse.RepoStats mapRepo(RemoteRepoStatsQueryResult.RepoResult repo) {
        return RemoteRepoStatsResponse.RepoStats.builder()
                .repoKey(repo.repoKey())
                .packageType(repo.packageType())
                .totalRequests(repo.totalRequests())
                .successfulRequests(repo.successfulRequests())
                .failedRequests(repo.failedRequests())
                .errorRate(repo.errorRate())
                .avgResponseTimeMs(repo.avgResponseTimeMs())
                .avgTtfbMs(repo.avgTtfbMs())
                .totalResponseSize(repo.totalResponseSize())
                .avgTransferRate(repo.avgTransferRate())
                .byStatus(toStringKeyMap(repo.byStatus()))
                .byStatusGroup(repo.byStatusGroup())
                .daily(mapDaily(repo.daily()))
                .build();
    }

    /**
     * A null input returns null, so the daily field stays absent instead of becoming an empty
     * array. Each DayResult becomes one DailyStats in the same order.
     */
    private static List<RemoteRepoStatsResponse.DailyStats> mapDaily(List<RemoteRepoStatsQueryResult.DayResult> days) {
        if (days == null) return null;
        return days.stream()
                .map(d -> RemoteRepoStatsResponse.DailyStats.builder()
                        .date(d.date())
                        .totalRequests(d.totalRequests())
                        .avgResponseTimeMs(d.avgResponseTimeMs())
                        .avgTtfbMs(d.avgTtfbMs())
                        .totalResponseSize(d.totalResponseSize())
                        .byStatus(toStringKeyMap(d.byStatus()))
                        .byStatusGroup(d.byStatusGroup())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Convert Map&lt;Integer, Long&gt; → sorted Map&lt;String, Long&gt; for JSON keys.
     */
    private static Map<String, Long> toStringKeyMap(Map<Integer, Long> intKeyMap) {
        // A null map stays null so the JSON field can be omitted rather than shown empty.
        if (intKeyMap == null) return null;
        // A TreeMap orders the string keys lexicographically. For example, 502, 200 and 404 come
        // out as "200", "404", "502", which matches numeric order only while all codes have the
        // same number of digits.
        var result = new TreeMap<String, Long>();
        intKeyMap.forEach((k, v) -> result.put(String.valueOf(k), v));
        return result;
    }
}
