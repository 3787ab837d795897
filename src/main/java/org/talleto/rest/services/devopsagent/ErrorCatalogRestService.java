/*
 * Answers searches over the in-memory error catalog. Template searches filter the appender's copy
 * of the templates, ordered by id, and page by offset and limit. Event fetches walk a copy of the
 * events newest first and page with an opaque token. A bad limit, offset, id list or token becomes
 * a 400, and each page fetches one item beyond the limit to learn whether more exist.
 */
package org.talleto.rest.services.devopsagent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEntry;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEventEntry;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEventsResponse;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogSearchResponse;

/**
 * Searches the templates and events of the error catalog ({@link ErrorCatalogAppender}).
 */
@Service
public class ErrorCatalogRestService {

    /**
     * Applies to both searches: a limit from 1 to 1000 inclusive is accepted.
     */
    private static final int MAX_LIMIT = 1000;

    private final ErrorCatalogAppender catalog;

    public ErrorCatalogRestService(ErrorCatalogAppender catalog) {
        this.catalog = catalog;
    }

    /** Templates by id, paged by limit and offset. */
    public ErrorCatalogSearchResponse search(ErrorCatalogSearchRequest request) {
        checkLimit(request.limit());
        if (request.offset() < 0) {
            throw new BadRequestException("offset must not be negative");
        }
        Set<Long> ids = ids(request.idsCsv(), "id");
        // Severities are upper-cased before splitting, so "warn,error" matches the WARN and ERROR
        // levels stored on templates.
        Set<String> severities = csv(StringUtils.upperCase(request.severitiesCsv()));
        Set<String> loggers = csv(request.loggerClassesCsv());
        Set<String> exceptions = csv(request.exceptionClassesCsv());
        // A null or blank search yields no words, so matches lets every template through; words
        // are split on whitespace and lower-cased.
        List<String> words = List.of(StringUtils.split(StringUtils.lowerCase(StringUtils.defaultString(request.search()))));
        List<ErrorCatalogEntry> found = catalog.templates().stream()
                .filter(t -> (ids == null || ids.contains(t.id()))
                        && (severities == null || severities.contains(t.severity()))
                        && (loggers == null || loggers.contains(t.loggerClass()))
                        && (exceptions == null || exceptions.contains(t.exceptionClass()))
                        && in(t.occurrenceCount(), request.occurrenceCountFrom(), request.occurrenceCountTo())
                        && in(t.firstOccurrenceAt(), request.firstOccurrenceFrom(), request.firstOccurrenceTo())
                        && in(t.lastOccurrenceAt(), request.lastOccurrenceFrom(), request.lastOccurrenceTo())
                        && matches(t, words, request.matchAll()))
                .skip(request.offset())
                .limit(request.limit() + 1L)
                .toList();
        // One extra item was requested, so with limit 20 a 21st result means more pages, and only
        // the first 20 are returned.
        boolean hasMore = found.size() > request.limit();
        return new ErrorCatalogSearchResponse(hasMore ? found.subList(0, request.limit()) : found, hasMore);
    }

    /** Events newest first; the page token holds the id of the last event handed out. */
    public ErrorCatalogEventsResponse fetchEvents(ErrorCatalogEventsRequest request) {
        checkLimit(request.limit());
        Set<Long> templateIds = ids(request.templateIdsCsv(), "template_ids");
        // Without a token the fetch starts at the newest event, since Long.MAX_VALUE is above
        // every id.
        long before = StringUtils.isEmpty(request.pageToken()) ? Long.MAX_VALUE : decodeToken(request.pageToken());
        // Event ids grow as events are appended, so keeping ids below the token resumes right
        // after the previous page even if newer events arrived meanwhile.
        List<ErrorCatalogEventEntry> found = catalog.events().reversed().stream()
                .filter(e -> e.id() < before
                        && (templateIds == null || templateIds.contains(e.templateId()))
                        && in(e.occurredAt(), request.occurredFrom(), request.occurredTo()))
                .limit(request.limit() + 1L)
                .toList();
        // A result of at most limit items means no further page and no token.
        if (found.size() <= request.limit()) {
            return new ErrorCatalogEventsResponse(found, null);
        }
        found = found.subList(0, request.limit());
        // The token is the last returned event's id as decimal text, encoded in unpadded URL-safe
        // Base64.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(Long.toString(found.getLast().id()).getBytes(StandardCharsets.UTF_8));
        return new ErrorCatalogEventsResponse(found, token);
    }

    private static void checkLimit(int limit) {
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new BadRequestException("limit must be between 1 and " + MAX_LIMIT);
        }
    }

    private static long decodeToken(String token) {
        try {
            return Long.parseLong(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid page_token: " + token);
        }
    }

    private static Set<String> csv(String values) {
        // Splits on commas, trims, and drops empty pieces, so " a, ,b" gives {a, b}. Null or blank
        // input gives null, meaning no filter.
        return StringUtils.isBlank(values) ? null
                : Arrays.stream(values.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    private static Set<Long> ids(String values, String name) {
        try {
            Set<String> ids = csv(values);
            // Any piece that is not a long, as in "1,x", fails the whole list with a 400 naming
            // the parameter.
            return ids == null ? null : ids.stream().map(Long::valueOf).collect(Collectors.toSet());
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid " + name + ": " + values);
        }
    }

    private static boolean in(long value, Long from, Long to) {
        // Both bounds are inclusive and either may be null; for example, from 5 with to null
        // accepts 5 and above.
        return (from == null || value >= from) && (to == null || value <= to);
    }

    // Each word of the search is looked for, ignoring case, in the message pattern, logger and exception class.
    private static boolean matches(ErrorCatalogEntry t, List<String> words, boolean matchAll) {
        if (words.isEmpty()) {
            return true;
        }
        String text = (t.templateMessage() + " " + t.loggerClass() + " " + t.exceptionClass()).toLowerCase();
        // With matchAll every word must appear, otherwise one is enough. Matching is by substring,
        // so "time" matches "timeout".
        return matchAll ? words.stream().allMatch(text::contains) : words.stream().anyMatch(text::contains);
    }
}
