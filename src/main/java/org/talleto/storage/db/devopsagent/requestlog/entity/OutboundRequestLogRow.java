package org.talleto.storage.db.devopsagent.requestlog.entity;

/**
 * A row of the outbound request log: a request this server made (status 0 when no answer came).
 */
public record OutboundRequestLogRow(long id, long requestTime, String traceId, String repoKey, String httpMethod,
                                    String requestUrl, int statusCode, long durationMs) {
}
