package org.talleto.shadow;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * The status and headers of the original response, taken on the request thread.
 */
public record ShadowResponseContext(int status, MultivaluedMap<String, Object> headers) {

    public static ShadowResponseContext of(int status, MultivaluedMap<String, Object> headers) {
        return new ShadowResponseContext(status, new MultivaluedHashMap<>(headers));
    }
}
