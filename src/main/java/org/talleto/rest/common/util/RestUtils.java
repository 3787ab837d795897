package org.talleto.rest.common.util;

import jakarta.servlet.http.HttpServletRequest;

import org.talleto.util.HttpUtils;

public final class RestUtils {

    private RestUtils() {
    }

    /**
     * @return the absolute URL of the REST root for this request, {@code <servlet context URL>/api}
     */
    public static String getRestApiUrl(HttpServletRequest request) {
        return HttpUtils.getServletContextUrl(request) + "/api";
    }
}
