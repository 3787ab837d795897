package org.talleto.remote.stats;

import java.util.List;

/**
 * A validated remote repository statistics query: ISO-8601 instants, filters, sort and page.
 */
public record RemoteRepoStatsRequest(String startDate, String endDate, List<String> repoKeys,
                                     List<String> packageTypes, Float minErrorRate, String statusPattern,
                                     boolean includeStatusBreakdown, boolean includeDailyBreakdown, String sortBy,
                                     String order, int offset, int limit) {
}
