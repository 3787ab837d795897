/*
 * Converts raw query-string values into a SearchCriteria, or into single bounds for the trace
 * endpoint. Each helper trims, maps blank or missing input to a default, and throws
 * RequestLogException with status 400 on bad input, which the resource turns into a JSON error.
 * parse calls the helpers in a fixed order, so the first invalid parameter decides the error the
 * client sees.
 */
package org.talleto.rest.resource.devopsagent.requestlog.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogException;
import org.talleto.storage.db.devopsagent.requestlog.service.SearchQueryTokenizer;

/**
 * Translates raw {@code QueryParam} strings into a {@link SearchCriteria} the
 * service layer accepts. Malformed values are rejected with HTTP 400.
 */
public final class RequestLogQueryParamParser {

    static final int DEFAULT_LIMIT = 100;
    /**
     * These limits are repeated literally in the message texts below, so changing SEARCH_MAX_LEN,
     * LIMIT_MAX or OFFSET_MAX means editing the matching message as well.
     */
    static final int SEARCH_MAX_LEN = 256;
    static final int LIMIT_MAX = 2000;
    static final int OFFSET_MAX = 10_000;
    static final String SEARCH_QUERY_TOO_LONG_MESSAGE = "'search' length exceeds 256";
    static final String PARAM_MUST_BE_INTEGER_MESSAGE = "'%s' must be an integer";
    static final String MATCH_ALL_INVALID_MESSAGE = "'match_all' must be true or false";
    static final String LIMIT_OUT_OF_RANGE_MESSAGE = "'limit' must be between 1 and 2000";
    static final String OFFSET_EXCEEDS_MAX_MESSAGE =
        "'offset' exceeds maximum 10000 \u2014 use 'cursor' parameter to page deeper";
    static final String OFFSET_OUT_OF_RANGE_MESSAGE = "'offset' must be between 0 and 10000";
    static final String MALFORMED_CURSOR_MESSAGE = "'cursor' is malformed";

    private RequestLogQueryParamParser() {}

    /**
     * Accepts {@code repo_name} as a comma-separated list for the outbound endpoint.
     * For inbound, pass null.
     */
    public static SearchCriteria parse(
        String timeFrom,
        String timeTo,
        String minDurationMs,
        String repoNameRaw,
        String search,
        String matchAll,
        String limitRaw,
        String offsetRaw,
        String cursorRaw) {

        // Checks run in this order, so a request with both time_from=x and limit=0 reports only
        // the time_from error.
        Long fromMs = parseOptionalLong(timeFrom, "time_from");
        Long toMs = parseOptionalLong(timeTo, "time_to");
        Long parsedMinDur = parseOptionalLong(minDurationMs, "min_duration_ms");
        // A missing min_duration_ms is stored as 0 rather than null.
        long minDur = parsedMinDur != null ? parsedMinDur : 0L;

        boolean matchAllFlag = parseBoolean(matchAll);
        int limit = parseLimit(limitRaw);
        int offset = parseOffset(offsetRaw);
        Cursor cursor = parseCursor(cursorRaw);

        // Reject overly long search text before it reaches the tokenizer.
        if (search != null && search.length() > SEARCH_MAX_LEN) {
            // Length is measured before trimming: 250 characters padded with 10 spaces make 260
            // and fail here.
            throw new RequestLogException(400, SEARCH_QUERY_TOO_LONG_MESSAGE);
        }
        // The trimmed raw text is passed along with the tokenized query.
        String rawSearch = (search == null || search.isBlank()) ? null : search.trim();
        // The untrimmed text goes to the tokenizer together with the match_all flag; a null or
        // empty tokenizer result is stored as a null search query.
        String tokenized = SearchQueryTokenizer.tokenize(search, matchAllFlag);
        String tsquery = (tokenized == null || tokenized.isEmpty()) ? null : tokenized;

        List<String> repoNames = parseCsv(repoNameRaw);

        return SearchCriteria.builder()
            .timeFrom(fromMs)
            .timeTo(toMs)
            .minDurationMs(minDur)
            .repoNames(repoNames)
            .searchQuery(tsquery)
            .rawSearchText(rawSearch)
            .limit(limit)
            .offset(offset)
            .cursor(cursor)
            .build();
    }

    /**
     * Trims before parsing, so " 42 " gives 42; blank or missing gives null, negative values are
     * accepted, and non-numeric or out-of-long-range text fails with the parameter name in the
     * message.
     */
    public static Long parseOptionalLong(String raw, String paramName) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new RequestLogException(400,
                String.format(PARAM_MUST_BE_INTEGER_MESSAGE, paramName));
        }
    }

    /**
     * Case-insensitive after trimming: "TRUE" gives true, blank gives false, and anything else,
     * such as "yes", fails with 400.
     */
    static boolean parseBoolean(String raw) {
        if (raw == null || raw.isBlank()) return false;
        String norm = raw.trim().toLowerCase();
        if ("true".equals(norm)) return true;
        if ("false".equals(norm)) return false;
        throw new RequestLogException(400, MATCH_ALL_INVALID_MESSAGE);
    }

    /**
     * Blank gives 100; 0, 2001, non-numeric text such as "ten", and a number too large for an int
     * all fail with the same range message.
     */
    static int parseLimit(String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_LIMIT;
        try {
            int v = Integer.parseInt(raw.trim());
            if (v < 1 || v > LIMIT_MAX) {
                throw new RequestLogException(400, LIMIT_OUT_OF_RANGE_MESSAGE);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new RequestLogException(400, LIMIT_OUT_OF_RANGE_MESSAGE);
        }
    }

    static int parseOffset(String raw) {
        if (raw == null || raw.isBlank()) return 0;
        try {
            int v = Integer.parseInt(raw.trim());
            // The upper bound is checked first, and its message points the client to cursor
            // paging; offset=10001 fails here, while offset=-1 fails at the next check.
            if (v > OFFSET_MAX) {
                throw new RequestLogException(400, OFFSET_EXCEEDS_MAX_MESSAGE);
            }
            if (v < 0) {
                throw new RequestLogException(400, OFFSET_OUT_OF_RANGE_MESSAGE);
            }
            return v;
        } catch (NumberFormatException e) {
            // Non-numeric or int-overflowing text gets the generic range message.
            throw new RequestLogException(400, OFFSET_OUT_OF_RANGE_MESSAGE);
        }
    }

    /**
     * The raw string is decoded without trimming; only an IllegalArgumentException from
     * Cursor.decode becomes a 400, and other exceptions propagate.
     */
    static Cursor parseCursor(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Cursor.decode(raw);
        } catch (IllegalArgumentException e) {
            throw new RequestLogException(400, MALFORMED_CURSOR_MESSAGE);
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones: "a, b,,c " gives [a, b, c], and null
     * or blank input gives an empty list rather than null.
     */
    static List<String> parseCsv(String raw) {
        if (StringUtils.isBlank(raw)) return Collections.emptyList();
        return Arrays.stream(raw.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .toList();
    }

    /**
     * Encodes a cursor back to its query-string form. Returns {@link Optional#empty()}
     * when the cursor is null.
     */
    public static Optional<String> encodeCursor(Cursor cursor) {
        // A null cursor maps to empty instead of reaching encode.
        return cursor == null ? Optional.empty() : Optional.of(cursor.encode());
    }

}
