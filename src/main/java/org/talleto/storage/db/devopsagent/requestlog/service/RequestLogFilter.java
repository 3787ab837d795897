package org.talleto.storage.db.devopsagent.requestlog.service;

import java.io.IOException;
import java.util.UUID;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.talleto.security.UserAuthentication;

/**
 * Writes one inbound request log row a request (refused at sign-in or not) when the database is set. The trace id
 * comes from the {@code uber-trace-id} header, else a new one, and is kept in the MDC under that name; outbound
 * requests made meanwhile carry it on.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 5)
@RequiredArgsConstructor
public class RequestLogFilter extends OncePerRequestFilter {

    public static final String TRACE_HEADER = "uber-trace-id";

    private final RequestLogService requestLogService;

    /**
     * @return the trace id of the request this thread serves, else a new one
     */
    public static String traceId() {
        String traceId = MDC.get(TRACE_HEADER);
        return traceId != null ? traceId : UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = StringUtils.substringBefore(request.getHeader(TRACE_HEADER), ":");
        String traceId = StringUtils.isBlank(header) ? traceId() : StringUtils.left(header.trim(), 64);
        MDC.put(TRACE_HEADER, traceId);
        long start = System.currentTimeMillis();
        try {
            chain.doFilter(request, response);
        } finally {
            MDC.remove(TRACE_HEADER);
            UserAuthentication user = (UserAuthentication) request.getAttribute(UserAuthentication.class.getName());
            requestLogService.recordInbound(start, traceId, user == null ? null : user.getUsername(), request.getMethod(),
                    request.getRequestURI(), response.getStatus(), System.currentTimeMillis() - start);
        }
    }
}
