/*
 * Validates a URL by parsing it with java.net.URI, then requiring a scheme from the allowed list
 * and a host. The first failing check throws a checked UrlValidationException that states the
 * reason.
 */
package org.talleto.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Checks that a URL is absolute, has a host and one of the allowed schemes.
 */
public class UrlValidator {

    private final List<String> schemes;

    public UrlValidator(String[] allowedSchemes) {
        schemes = List.of(allowedSchemes);
    }

    public void validate(String url) throws UrlValidationException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new UrlValidationException("Invalid URL '%s': %s".formatted(url, e.getMessage()));
        }
        if (uri.getScheme() == null || !schemes.contains(uri.getScheme().toLowerCase())) {
            throw new UrlValidationException("URL '%s' must use one of the schemes %s".formatted(url, schemes));
        }
        if (uri.getHost() == null) {
            throw new UrlValidationException("URL '%s' has no host".formatted(url));
        }
    }

    public static class UrlValidationException extends Exception {
        public UrlValidationException(String message) {
            super(message);
        }
    }
}
