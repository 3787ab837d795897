package org.talleto.servicetrust;

/**
 * The URLs of the creating side that a pairing token names.
 */
public record ServiceTrustUrls(String baseUrl, String pairingUrl, String exchangeUrl) {
}
