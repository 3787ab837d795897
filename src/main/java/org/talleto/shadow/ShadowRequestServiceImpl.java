/*
 * Sends a copy of a captured package API request to the shadow route on this server and classifies
 * the result. The URL is rewritten, and headers are copied except those the Java HTTP client
 * refuses to set. The trace id sits in the MDC during the send. The shadow status is then compared
 * with the original response's status.
 */
package org.talleto.shadow;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;
import org.talleto.http.OutboundHttpClient;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogFilter;

/**
 * Replays a package API request {@code /api/<type>/...} with its headers on this server's shadow route
 * {@code /api/shadow/<type>/...} and compares the statuses.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ShadowRequestServiceImpl implements ShadowRequestService {

    /**
     * Headers the Java HTTP client rejects, where header() would throw. Names are lower-cased
     * before the check.
     */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final OutboundHttpClient client;

    @Override
    @SneakyThrows
    public ShadowResponseType executeShadow(ShadowRequestContext request, ShadowResponseContext response) {
        // Only the first "/api/" is rewritten, so ".../api/npm/x" becomes ".../api/shadow/npm/x".
        // No body is sent.
        HttpRequest.Builder shadow = HttpRequest.newBuilder(URI.create(StringUtils.replaceOnce(request.requestUrl(), "/api/", "/api/shadow/")))
                .timeout(Duration.ofSeconds(30))
                .method(request.method(), HttpRequest.BodyPublishers.noBody());
        request.headers().forEach((name, values) -> {
            if (!RESTRICTED_HEADERS.contains(name.toLowerCase())) {
                values.forEach(value -> shadow.header(name, value));
            }
        });
        int status;
        // The original request's trace id is put in the MDC only for the send and is removed when
        // the block closes.
        try (MDC.MDCCloseable trace = MDC.putCloseable(RequestLogFilter.TRACE_HEADER, request.traceId())) {
            status = client.send(shadow.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        }
        // Without an original response, any status below 300 succeeds. Otherwise the statuses must
        // match exactly, so 201 against 200 does not succeed.
        if (response == null ? status < 300 : status == response.status()) {
            return ShadowResponseType.SUCCEEDED;
        }
        log.debug("Shadow of {} {} answered {}", request.method(), request.requestUrl(), status);
        // 404 and 501 are reported as NOT_IMPLEMENTED, and every other mismatch as FAILED.
        return status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_NOT_IMPLEMENTED ? ShadowResponseType.NOT_IMPLEMENTED : ShadowResponseType.FAILED;
    }
}
