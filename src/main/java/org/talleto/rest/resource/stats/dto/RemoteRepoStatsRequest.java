package org.talleto.rest.resource.stats.dto;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;

import org.talleto.common.ConstantValues;
import org.talleto.remote.stats.RemoteRepoStatsSortFields;
import org.talleto.remote.stats.StatusPatternMatcher;
import org.talleto.rest.exception.BadRequestException;

/**
 * Immutable request DTO for the remote repo stats endpoint.
 *
 * <p>Parses raw query parameters into typed fields and validates them.
 */
public record RemoteRepoStatsRequest(
        String startDate,
        String endDate,
        List<String> repoKeys,
        List<String> packageTypes,
        Float minErrorRate,
        String statusPattern,
        boolean includeStatusBreakdown,
        boolean includeDailyBreakdown,
        String sortBy,
        String order,
        int offset,
        int limit
) {

    /**
     * The accepted sortBy values come from RemoteRepoStatsSortFields.ALL and are matched exactly,
     * including case.
     */
    private static final Set<String> VALID_SORT_FIELDS = RemoteRepoStatsSortFields.ALL;

    /**
     * Build from raw query parameters with defaults applied.
     */
    public static RemoteRepoStatsRequest from(
            String startDate,
            String endDate,
            String repoKeys,
            String packageTypes,
            Float minErrorRate,
            String statusPattern,
            boolean includeStatusBreakdown,
            boolean includeDailyBreakdown,
            String sortBy,
            String order,
            int offset,
            int limit
    ) {
        // Instant.now is called separately for each date, so with both dates missing the window is
        // about 24 hours ending at request time. A list such as "a, b" becomes ["a","b"], while
        // "a,,b" keeps an empty middle entry. With limit 0 or negative replaced by 50, only values
        // above 100 can fail the later limit check. Offset passes through as given.
        return new RemoteRepoStatsRequest(
                startDate != null ? startDate : Instant.now().minus(24, ChronoUnit.HOURS).toString(),
                endDate != null ? endDate : Instant.now().toString(),
                repoKeys != null && !repoKeys.isBlank() ? List.of(repoKeys.split(",")).stream().map(String::trim).toList() : List.of(),
                packageTypes != null && !packageTypes.isBlank() ? List.of(packageTypes.split(",")).stream().map(String::trim).toList() : List.of(),
                minErrorRate,
                statusPattern,
                includeStatusBreakdown,
                includeDailyBreakdown,
                sortBy != null && !sortBy.isBlank() ? sortBy : "totalRequests",
                order != null && !order.isBlank() ? order : "desc",
                offset,
                limit > 0 ? limit : 50
        );
    }

    /**
     * Validate request parameters. Throws {@link BadRequestException} on invalid input.
     */
    public void validate() {
        // Validate date format and range
        var start = parseInstant(startDate, "startDate");
        // Each date is parsed on its own, so the error message names the parameter that failed.
        var end = parseInstant(endDate, "endDate");

        // Only a start strictly after the end is rejected; equal instants pass.
        if (start.isAfter(end)) {
            throw new BadRequestException("startDate must be before endDate");
        }

        // The cap is read from configuration on every call and applies to each list separately.
        // Blank pieces count toward the size.
        int maxFilterSize = ConstantValues.remoteRepoStatsMaxFilterSize.getInt();
        if (repoKeys.size() > maxFilterSize) {
            throw new BadRequestException("repoKeys exceeds maximum of " + maxFilterSize);
        }

        if (packageTypes.size() > maxFilterSize) {
            throw new BadRequestException("packageTypes exceeds maximum of " + maxFilterSize);
        }

        // Both bounds are inclusive, so 0.0 and 1.0 pass. A null value skips the check.
        if (minErrorRate != null && (minErrorRate < 0.0f || minErrorRate > 1.0f)) {
            throw new BadRequestException("minErrorRate must be between 0.0 and 1.0");
        }

        if (!VALID_SORT_FIELDS.contains(sortBy)) {
            throw new BadRequestException("Invalid sortBy value: " + sortBy + ". Valid values: " + VALID_SORT_FIELDS);
        }

        // The order check ignores case, so "ASC" passes and is forwarded to the domain request
        // unchanged.
        if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order)) {
            throw new BadRequestException("order must be 'asc' or 'desc'");
        }

        if (limit < 1 || limit > 100) {
            throw new BadRequestException("limit must be between 1 and 100");
        }

        if (offset < 0) {
            throw new BadRequestException("offset must be >= 0");
        }

        // The pattern is compiled only to check it, and the compiled form is discarded. The
        // matcher's own error message becomes the 400 text.
        if (statusPattern != null && !statusPattern.isBlank()) {
            try {
                StatusPatternMatcher.compile(statusPattern);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(e.getMessage());
            }
        }
    }

    /**
     * Convert to the domain-level {@link org.talleto.remote.stats.RemoteRepoStatsRequest}.
     */
    public org.talleto.remote.stats.RemoteRepoStatsRequest toDomainRequest() {
        // Fully qualified because the domain type has the same simple name as this record. The
        // fields are copied in declaration order.
        return new org.talleto.remote.stats.RemoteRepoStatsRequest(
                startDate, endDate, repoKeys, packageTypes,
                minErrorRate, statusPattern, includeStatusBreakdown, includeDailyBreakdown,
                sortBy, order, offset, limit
        );
    }

    private static Instant parseInstant(String value, String paramName) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            // Any value Instant.parse rejects maps to a 400, with an example format in the
            // message.
            throw new BadRequestException("Invalid " + paramName + " format. Expected ISO 8601 (e.g. 2026-02-22T00:00:00Z)");
        }
    }
}
