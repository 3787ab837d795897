/*
 * Builds the remote repository statistics answer in three stages: one SQL query sums the log into
 * buckets per repository, UTC day and status code; buckets are grouped per repository, filtered by
 * status pattern, package type and minimum error rate, and turned into figures; the matches are
 * sorted and paged, while global totals cover every match. Figures does all summing, so
 * repository, global and daily numbers share one rule for success, averages and error rate.
 */
package org.talleto.remote.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.model.RepoConfig;
import org.talleto.remote.stats.RemoteRepoStatsQueryResult.DayResult;
import org.talleto.remote.stats.RemoteRepoStatsQueryResult.GlobalStats;
import org.talleto.remote.stats.RemoteRepoStatsQueryResult.RepoResult;
import org.talleto.storage.db.DbService;
import org.talleto.util.BasicHttpUtils;

/**
 * Statistics of the requests to remote repositories: the outbound request log rows that carry a repository key
 * (none without the database). A request succeeded when it was answered 2xx or 3xx; a repository matches a status
 * pattern when any of its requests was answered so.
 */
@Service
@RequiredArgsConstructor
public class RemoteRepoStatsService {

    private final DbService db;
    private final RepositoryService repositoryService;

    public RemoteRepoStatsQueryResult queryStats(RemoteRepoStatsRequest request) {
        // A blank pattern means no status filter; a malformed one throws IllegalArgumentException
        // here, before the database is queried.
        StatusPatternMatcher pattern = StringUtils.isBlank(request.statusPattern()) ? null
                : StatusPatternMatcher.compile(request.statusPattern());
        // Blank entries are dropped, so a list of only blanks filters nothing.
        List<String> packageTypes = request.packageTypes().stream().filter(StringUtils::isNotBlank).toList();
        Map<String, List<Bucket>> byRepo = buckets(request).stream().collect(Collectors.groupingBy(Bucket::repoKey));
        List<RepoResult> repos = new ArrayList<>();
        List<Bucket> matched = new ArrayList<>();
        byRepo.forEach((repoKey, buckets) -> {
            RepoConfig config = repositoryService.getRepoConfigByKey(repoKey);
            // A logged key with no current configuration gets a null package type, so it passes
            // only when no package type filter is set.
            String packageType = config != null ? config.getRepoType().getType() : null;
            Figures figures = Figures.of(buckets, request.includeStatusBreakdown());
            // All three filters must pass; the status filter passes when any single bucket's code
            // matches, e.g. pattern 5xx keeps a repository with one 503 among thousands of 200s.
            if ((pattern == null || buckets.stream().anyMatch(bucket -> pattern.matches(bucket.status())))
                    && (packageTypes.isEmpty() || packageTypes.stream().anyMatch(type -> type.equalsIgnoreCase(packageType)))
                    && (request.minErrorRate() == null || (float) figures.errorRate() >= request.minErrorRate())) {
                // Transfer rate is total size per second of summed duration, e.g. 5000 over 2000
                // ms gives 2500; zero duration gives 0 instead of dividing by zero.
                repos.add(new RepoResult(repoKey, packageType, figures.total, figures.successful, figures.failed(),
                        figures.errorRate(), figures.avg(figures.duration), figures.avg(figures.ttfb), figures.size,
                        figures.duration == 0 ? 0 : figures.size * 1000 / figures.duration, figures.byStatus,
                        figures.byStatusGroup, request.includeDailyBreakdown() ? daily(buckets, request) : null));
                matched.addAll(buckets);
            }
        });
        // sortBy must be one of the COMPARATORS keys, since the looked-up comparator is used
        // without a null check.
        Comparator<RepoResult> order = RemoteRepoStatsSortFields.COMPARATORS.get(request.sortBy());
        // Any order other than desc, in any letter case, sorts ascending.
        order = "desc".equalsIgnoreCase(request.order()) ? order.reversed() : order;
        // The repoKey tie-break stays ascending even for desc, keeping equal rows in a fixed order
        // so consecutive pages neither overlap nor skip.
        repos.sort(order.thenComparing(RepoResult::repoKey));
        // Global figures are recomputed from the matched buckets rather than averaged over
        // repository results, so every request weighs the same.
        Figures global = Figures.of(matched, request.includeStatusBreakdown());
        // Totals and repoCount count every match before paging; only the repos list is cut, e.g.
        // 25 matches with offset 20 and limit 10 return 5.
        return new RemoteRepoStatsQueryResult(request.startDate(), request.endDate(), request.offset(), request.limit(),
                repos.size(), new GlobalStats(global.total, global.successful, global.failed(), global.errorRate(),
                global.avg(global.duration), global.avg(global.ttfb), global.size, repos.size(), global.byStatus,
                global.byStatusGroup),
                repos.stream().skip(request.offset()).limit(request.limit()).toList());
    }

    private List<Bucket> buckets(RemoteRepoStatsRequest request) {
        JdbcTemplate jdbc = db.jdbc();
        // Without a database connection there are no buckets, so the answer has zero totals and no
        // repositories.
        if (jdbc == null) {
            return List.of();
        }
        List<String> repoKeys = request.repoKeys().stream().filter(StringUtils::isNotBlank).toList();
        // Epoch milliseconds divided by a day's milliseconds give the UTC epoch day; BETWEEN
        // includes both bounds; an empty key array makes cardinality zero, which disables the key
        // filter, and the array is bound twice for its two placeholders. Both dates must parse
        // with Instant.parse.
        return jdbc.query("SELECT repo_key, request_time / 86400000 AS day, status_code, count(*) AS requests,"
                        + " sum(duration_ms) AS duration, sum(ttfb_ms) AS ttfb, sum(response_size) AS size"
                        + " FROM outbound_request_log WHERE repo_key IS NOT NULL AND request_time BETWEEN ? AND ?"
                        + " AND (cardinality(?::text[]) = 0 OR repo_key = ANY (?::text[]))"
                        + " GROUP BY repo_key, day, status_code",
                (rs, i) -> new Bucket(rs.getString("repo_key"), rs.getLong("day"), rs.getInt("status_code"),
                        rs.getLong("requests"), rs.getLong("duration"), rs.getLong("ttfb"), rs.getLong("size")),
                Instant.parse(request.startDate()).toEpochMilli(), Instant.parse(request.endDate()).toEpochMilli(),
                repoKeys.toArray(String[]::new), repoKeys.toArray(String[]::new));
    }

    private static List<DayResult> daily(List<Bucket> buckets, RemoteRepoStatsRequest request) {
        // The TreeMap keys days ascending, so the series runs oldest first and lists only days
        // that had requests.
        return buckets.stream().collect(Collectors.groupingBy(Bucket::day, TreeMap::new, Collectors.toList()))
                .entrySet().stream().map(day -> {
                    Figures figures = Figures.of(day.getValue(), request.includeStatusBreakdown());
                    return new DayResult(LocalDate.ofEpochDay(day.getKey()).toString(), figures.total,
                            figures.avg(figures.duration), figures.avg(figures.ttfb), figures.size, figures.byStatus,
                            figures.byStatusGroup);
                }).toList();
    }

    /**
     * The requests of one repository, day and status.
     */
    private record Bucket(String repoKey, long day, int status, long requests, long duration, long ttfb, long size) {
    }

    /**
     * Sums over buckets; the breakdowns only when asked for.
     */
    private record Figures(long total, long successful, long duration, long ttfb, long size,
                           Map<Integer, Long> byStatus, Map<String, Long> byStatusGroup) {

        static Figures of(List<Bucket> buckets, boolean breakdown) {
            Map<Integer, Long> byStatus = new TreeMap<>();
            // Codes merge into a TreeMap, so the breakdown lists codes ascending; each is then
            // folded into its class, e.g. 404 and 410 both add to 4xx.
            buckets.forEach(bucket -> byStatus.merge(bucket.status(), bucket.requests(), Long::sum));
            Map<String, Long> byStatusGroup = new TreeMap<>();
            byStatus.forEach((status, count) -> byStatusGroup.merge(status / 100 + "xx", count, Long::sum));
            // Both maps are built on every call but returned only when a breakdown was asked for.
            return new Figures(sum(buckets, Bucket::requests),
                    buckets.stream().filter(bucket -> BasicHttpUtils.isInSuccessOrRedirectResponseCodeRange(bucket.status()))
                            .mapToLong(Bucket::requests).sum(),
                    sum(buckets, Bucket::duration), sum(buckets, Bucket::ttfb), sum(buckets, Bucket::size),
                    breakdown ? byStatus : null, breakdown ? byStatusGroup : null);
        }

        private static long sum(List<Bucket> buckets, ToLongFunction<Bucket> value) {
            return buckets.stream().mapToLong(value).sum();
        }

        long failed() {
            return total - successful;
        }

        double errorRate() {
            // Zero requests give 0 rather than NaN; e.g. 3 failed of 12 gives 0.25.
            return total == 0 ? 0 : (double) failed() / total;
        }

        long avg(long sum) {
            // Integer division truncates, e.g. 1050 ms over 4 requests gives 262; zero requests
            // give 0.
            return total == 0 ? 0 : sum / total;
        }
    }
}
