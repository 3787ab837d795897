package org.talleto.servicetrust;

/**
 * A pairing kept on the registering side: the paired instance's base URL and the access token it gave.
 */
public record ServiceTrustToken(String useCasePath, String baseUrl, String token) {
}
