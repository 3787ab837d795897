package org.talleto.storage.db.devopsagent.requestlog.service;

import java.io.IOException;
import java.util.UUID;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.talleto.storage.db.DbService;

/**
 * Writes one inbound request log row a request (after sign-in) when the database is set. The trace id comes from
 * the {@code uber-trace-id} header, else a new one; outbound requests made meanwhile carry it on.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
@RequiredArgsConstructor
public class RequestLogFilter extends OncePerRequestFilter {

    public static final String TRACE_HEADER = "uber-trace-id";
    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    private final DbService db;
    private final RequestLogService requestLogService;

    /**
     * @return the trace id of the request this thread serves, else a new one
     */
    public static String traceId() {
        String traceId = TRACE_ID.get();
        return traceId != null ? traceId : UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = StringUtils.substringBefore(request.getHeader(TRACE_HEADER), ":");
        String traceId = StringUtils.isBlank(header) ? traceId() : StringUtils.left(header.trim(), 64);
        TRACE_ID.set(traceId);
        long start = System.currentTimeMillis();
        try {
            chain.doFilter(request, response);
        } finally {
            TRACE_ID.remove();
            if (db.isEnabled()) {
                try {
                    requestLogService.recordInbound(start, traceId, request.getRemoteUser(), request.getMethod(),
                            request.getRequestURI(), response.getStatus(), System.currentTimeMillis() - start);
                } catch (RuntimeException e) {
                    log.warn("Could not record the request to {}: {}", request.getRequestURI(), e.getMessage());
                }
            }
        }
    }
}
