package org.talleto.rest.resource.devopsagent.requestlog.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Stable wire shape for an outbound request log entry:
 * {@code {id, requestTime, traceId, repoKey, httpMethod, requestUrl, statusCode, durationMs}}.
 *
 * <p>Field names use camelCase to match the inbound entry shape.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonPropertyOrder({"id", "requestTime", "traceId", "repoKey", "httpMethod",
    "requestUrl", "statusCode", "durationMs"})
public record OutboundRequestLogEntryModel(
    long id,
    long requestTime,
    String traceId,
    String repoKey,
    String httpMethod,
    String requestUrl,
    int statusCode,
    long durationMs) {
}
