package org.talleto.rest.common.service;

import jakarta.ws.rs.core.MultivaluedMap;

import lombok.RequiredArgsConstructor;

/**
 * The model of a service call with the path and query parameters of the current request.
 */
@RequiredArgsConstructor
public class ArtifactoryRestRequest<T> {

    private final T imodel;
    private final MultivaluedMap<String, String> pathParams;
    private final MultivaluedMap<String, String> queryParams;

    public T getImodel() {
        return imodel;
    }

    /**
     * @return the path parameter, null when absent
     */
    public String getPathParamByKey(String key) {
        return pathParams.getFirst(key);
    }

    /**
     * @return the query parameter, {@code ""} when absent
     */
    public String getQueryParamByKey(String key) {
        String value = queryParams.getFirst(key);
        return value == null ? "" : value;
    }
}
