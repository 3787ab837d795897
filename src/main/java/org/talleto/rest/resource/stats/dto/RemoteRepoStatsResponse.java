package org.talleto.rest.resource.stats.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * Response DTO for remote repository statistics.
 */
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RemoteRepoStatsResponse(
        TimeRange timeRange,
        Pagination pagination,
        Summary summary,
        List<RepoStats> repos
) {

    /**
     * Time range covered by the stats.
     */
    @Builder
    public record TimeRange(
            String startDate,
            String endDate
    ) {
    }

    /**
     * Pagination metadata.
     */
    @Builder
    public record Pagination(
            int offset,
            int limit,
            long total
    ) {
    }

    /**
     * Aggregated summary across all repos.
     */
    @Builder
    public record Summary(
            long totalRequests,
            long successfulRequests,
            long failedRequests,
            double errorRate,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            int repoCount,
            Map<String, Long> byStatus,
            Map<String, Long> byStatusGroup
    ) {
    }

    /**
     * Stats for a single repository.
     */
    @Builder
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record RepoStats(
            String repoKey,
            String packageType,
            long totalRequests,
            long successfulRequests,
            long failedRequests,
            double errorRate,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            long avgTransferRate,
            Map<String, Long> byStatus,
            Map<String, Long> byStatusGroup,
            List<DailyStats> daily  // Per-day breakdown
    ) {
    }

    /**
     * Daily breakdown for a repository.
     */
    @Builder
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DailyStats(
            String date,
            long totalRequests,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            Map<String, Long> byStatus,
            Map<String, Long> byStatusGroup
    ) {
    }
}
