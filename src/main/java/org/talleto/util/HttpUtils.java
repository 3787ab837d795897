package org.talleto.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

/**
 * URL helpers for the current request.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * @return this server's URL as the caller reached it, {@code scheme://host:port/<context>}
     */
    public static String getArtifactoryBaseUrl(HttpServletRequest request) {
        return getServletContextUrl(request);
    }

    public static String getServletContextUrl(HttpServletRequest request) {
        return getPlatformServletContextUrl(request) + request.getContextPath();
    }

    /**
     * @return {@code scheme://host:port}, without the servlet context
     */
    public static String getPlatformServletContextUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /**
     * Collapses repeated slashes, keeping the {@code //} after a scheme.
     */
    public static String deduplicateDoubleSlashesFromUri(String uri) {
        return uri.replaceAll("(?<!:)/{2,}", "/");
    }

    public static String getRequestUserAgent(HttpServletRequest request) {
        return request.getHeader(HttpHeaders.USER_AGENT);
    }
}
