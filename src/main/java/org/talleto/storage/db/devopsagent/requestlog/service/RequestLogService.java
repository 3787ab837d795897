/*
 * Builds and runs the SQL for both request logs through one JdbcTemplate gate, query, which turns
 * a missing database into a 501 and a database error into a 500 RequestLogException. search builds
 * a filtered, newest-first page for either table and fetches one row past the limit to learn
 * whether more rows follow. findTrace gathers one trace's rows from both tables in time order.
 * record inserts a row, does nothing when the database is off, and only warns on failure, so
 * logging cannot fail the request being logged.
 */
package org.talleto.storage.db.devopsagent.requestlog.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.talleto.storage.db.devopsagent.requestlog.model.TraceResult;

/**
 * The inbound request log (table {@code request_log}, one row a request, written by {@link RequestLogFilter}), and
 * the search both logs share: newest first, paged by offset and cursor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RequestLogService {

    /**
     * Each trace list keeps at most this many rows; the query asks for one more so that a cut can
     * be detected.
     */
    static final int TRACE_CAP = 1000;
    private static final long TRACE_WINDOW_MS = 24L * 60 * 60 * 1000;
    static final RowMapper<RequestLogRow> INBOUND = (rs, i) -> new RequestLogRow(rs.getLong("id"),
            rs.getLong("request_time"), rs.getString("trace_id"), rs.getString("username"), rs.getString("http_method"),
            rs.getString("request_path"), rs.getInt("status_code"), rs.getLong("duration_ms"));
    static final RowMapper<OutboundRequestLogRow> OUTBOUND = (rs, i) -> new OutboundRequestLogRow(rs.getLong("id"),
            rs.getLong("request_time"), rs.getString("trace_id"), rs.getString("repo_key"), rs.getString("http_method"),
            rs.getString("request_url"), rs.getInt("status_code"), rs.getLong("duration_ms"));

    private final DbService db;

    public SearchResult<RequestLogRow> searchInbound(SearchCriteria criteria) {
        return search("request_log", INBOUND, criteria, row -> new Cursor(row.requestTime(), row.id()));
    }

    public TraceResult findTrace(String traceId, Long timeFrom, Long timeTo) {
        long now = System.currentTimeMillis();
        // Missing bounds default to the last 24 hours up to now, and the last argument is 1001,
        // one past the cap. One args array serves both tables, because their WHERE clauses are
        // identical.
        Object[] args = {traceId, timeFrom != null ? timeFrom : now - TRACE_WINDOW_MS, timeTo != null ? timeTo : now,
                TRACE_CAP + 1};
        String where = " WHERE trace_id = ? AND request_time BETWEEN ? AND ? ORDER BY request_time, id LIMIT ?";
        List<RequestLogRow> inbound = query(jdbc -> jdbc.query("SELECT * FROM request_log" + where, INBOUND, args));
        List<OutboundRequestLogRow> outbound =
                query(jdbc -> jdbc.query("SELECT * FROM outbound_request_log" + where, OUTBOUND, args));
        // Example: if 1001 inbound rows come back, the flag is true and only the first 1000 are
        // kept, which are the oldest.
        return new TraceResult(cap(inbound), inbound.size() > TRACE_CAP, cap(outbound), outbound.size() > TRACE_CAP);
    }

    public void recordInbound(long requestTime, String traceId, String username, String method, String path,
            int status, long durationMs) {
        record(path, "INSERT INTO request_log (request_time, trace_id, username, http_method, request_path,"
                + " status_code, duration_ms) VALUES (?, ?, ?, ?, ?, ?, ?)",
                requestTime, traceId, username, method, path, status, durationMs);
    }

    /**
     * Inserts the row of a request to {@code target} when the database is set; a failure to record is only logged.
     */
    void record(String target, String insert, Object... args) {
        if (!db.isEnabled()) {
            return;
        }
        try {
            // query throws RequestLogException, a RuntimeException, so the catch below turns a
            // failed insert into a warning.
            query(jdbc -> jdbc.update(insert, args));
        } catch (RuntimeException e) {
            log.warn("Could not record the request to {}: {}", target, e.getMessage());
        }
    }

    <T> SearchResult<T> search(String table, RowMapper<T> mapper, SearchCriteria criteria, Function<T, Cursor> position) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE duration_ms >= ?");
        // The duration condition is always present, so every later condition can start with AND.
        List<Object> args = new ArrayList<>(List.of(criteria.minDurationMs()));
        if (criteria.timeFrom() != null) {
            sql.append(" AND request_time >= ?");
            args.add(criteria.timeFrom());
        }
        if (criteria.timeTo() != null) {
            sql.append(" AND request_time <= ?");
            args.add(criteria.timeTo());
        }
        if (!criteria.repoNames().isEmpty()) {
            sql.append(" AND repo_key = ANY (?)");
            // The names are bound as a String array so that PostgreSQL's = ANY can match against
            // them.
            args.add(criteria.repoNames().toArray(String[]::new));
        }
        if (criteria.searchQuery() != null) {
            sql.append(" AND search_text @@ to_tsquery('simple', ?)");
            args.add(criteria.searchQuery());
        }
        if (criteria.cursor() != null) {
            // The row comparison continues strictly after the cursor in the same descending
            // (request_time, id) order. Rows that share a timestamp are split by id, so no row
            // repeats between pages.
            sql.append(" AND (request_time, id) < (?, ?)");
            args.add(criteria.cursor().requestTime());
            args.add(criteria.cursor().id());
        }
        sql.append(" ORDER BY request_time DESC, id DESC LIMIT ? OFFSET ?");
        // One row past the limit is fetched only to learn hasMore. With limit 50, getting 51 rows
        // back means another page exists; the 51st row is dropped and the next cursor comes from
        // the 50th.
        args.add(criteria.limit() + 1);
        args.add(criteria.offset());
        List<T> rows = query(jdbc -> jdbc.query(sql.toString(), mapper, args.toArray()));
        boolean hasMore = rows.size() > criteria.limit();
        rows = rows.subList(0, Math.min(rows.size(), criteria.limit()));
        return new SearchResult<>(rows, hasMore, hasMore ? position.apply(rows.getLast()) : null);
    }

    private static <T> List<T> cap(List<T> rows) {
        return rows.subList(0, Math.min(rows.size(), TRACE_CAP));
    }

    <T> T query(Function<JdbcTemplate, T> work) {
        JdbcTemplate jdbc = db.jdbc();
        if (jdbc == null) {
            // db.jdbc() gives null when no database is set, and that case is answered with 501 Not
            // Implemented.
            throw new RequestLogException(HttpStatus.SC_NOT_IMPLEMENTED, "Request logs need the database (setting artifactory.db.url)");
        }
        try {
            return work.apply(jdbc);
        } catch (DataAccessException e) {
            // Only Spring's DataAccessException becomes a 500, carrying the message of its deepest
            // cause; other runtime exceptions pass through unchanged.
            throw new RequestLogException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Request log query failed: " + e.getMostSpecificCause().getMessage(), e);
        }
    }
}
