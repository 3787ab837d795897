package org.talleto.shadow;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * A package API request to replay on the shadow route, taken on the request thread.
 */
public record ShadowRequestContext(String repoType, String traceId, String requestUrl, String endpoint,
                                   String method, MultivaluedMap<String, String> headers) {

    public static ShadowRequestContext of(String repoType, String traceId, String requestUrl, String endpoint,
            String method, MultivaluedMap<String, String> headers) {
        return new ShadowRequestContext(repoType, traceId, requestUrl, endpoint, method, new MultivaluedHashMap<>(headers));
    }
}
