package org.talleto.storage.db.devopsagent.requestlog.entity;

/**
 * A row of the inbound request log: a request this server answered.
 */
public record RequestLogRow(long id, long requestTime, String traceId, String username, String httpMethod,
                            String requestPath, int statusCode, long durationMs) {
}
