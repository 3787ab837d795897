/*
 * Adds the outbound table to the search and insert code of RequestLogService by handing it this
 * table's name, row mapper and SQL. Paging, the 501 answer when there is no database, and the
 * logging of failed inserts therefore behave as they do for inbound rows.
 */
package org.talleto.storage.db.devopsagent.requestlog.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;

/**
 * The outbound request log (table {@code outbound_request_log}): the requests this server makes, written by
 * {@link org.talleto.http.OutboundHttpClient}; a request to a remote repository carries its key.
 */
@Service
@RequiredArgsConstructor
public class OutboundRequestLogService {

    private final RequestLogService requestLogService;

    public SearchResult<OutboundRequestLogRow> searchOutbound(SearchCriteria criteria) {
        // The next-page cursor is built from the last row's request time and id, the same pair the
        // shared search orders by.
        return requestLogService.search("outbound_request_log", RequestLogService.OUTBOUND, criteria,
                row -> new Cursor(row.requestTime(), row.id()));
    }

    public void record(long requestTime, String traceId, String repoKey, String method, String url, int status,
            long durationMs, long ttfbMs, long responseSize) {
        // The URL is also the target named in the warning when the insert fails.
        requestLogService.record(url, "INSERT INTO outbound_request_log (request_time, trace_id, repo_key, http_method,"
                + " request_url, status_code, duration_ms, ttfb_ms, response_size) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                requestTime, traceId, repoKey, method, url, status, durationMs, ttfbMs, responseSize);
    }
}
