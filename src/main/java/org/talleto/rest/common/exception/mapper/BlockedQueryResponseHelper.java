package org.talleto.rest.common.exception.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import lombok.extern.slf4j.Slf4j;

import org.talleto.aql.QueryBlockedException;
import org.talleto.rest.ErrorResponse;

/**
 * Walks the cause chain for a {@link QueryBlockedException} and, when found, builds an HTTP 400 response with the
 * exception's message as the entity. Returns {@code null} otherwise so callers fall through to the next branch.
 */
@Slf4j
public final class BlockedQueryResponseHelper {

    /**
     * Maximum number of {@link Throwable#getCause() causes} to walk before giving up, guarding against long or
     * self-referential cause chains.
     */
    private static final int MAX_CAUSE_DEPTH = 20;

    private BlockedQueryResponseHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Returns the HTTP 400 response for a {@link QueryBlockedException} found in the cause chain, or {@code null} if no
     * such exception is present (so the caller can dispatch to its next branch).
     */
    public static Response blockedQueryResponseOrNull(Throwable exception) {
        QueryBlockedException blocked = findBlockedQuery(exception);
        if (blocked == null) {
            return null;
        }
        log.warn("Query blocked by the universal row limit of {} (rows seen: {}); query: {}; returning HTTP 400.",
                blocked.getLimit(), blocked.getRowsCount(), blocked.getQuery());
        // The body carries the blocked exception's own message, not the message of any wrapper
        // exception around it.
        ErrorResponse errorResponse = new ErrorResponse(Status.BAD_REQUEST.getStatusCode(), blocked.getMessage());
        return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(errorResponse).build();
    }

    /**
     * Returns the outermost QueryBlockedException in the chain, or null when the chain is null,
     * has none, or is deeper than the limit.
     */
    private static QueryBlockedException findBlockedQuery(Throwable throwable) {
        int depth = 0;
        // depth++ is compared before it increments, so at most 20 throwables are inspected,
        // counting the one passed in. A cause cycle ends once that count is reached instead of
        // looping forever.
        for (Throwable current = throwable; current != null && depth++ < MAX_CAUSE_DEPTH; current = current.getCause()) {
            if (current instanceof QueryBlockedException blocked) {
                return blocked;
            }
        }
        return null;
    }
}
