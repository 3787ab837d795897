package org.jfrog.app.service.trust.error;

/**
 * Stand-in for the service-trust library's error (see README): a bad request to pair, unpair or exchange.
 */
public class ServiceTrustException extends RuntimeException {

    public ServiceTrustException(String message) {
        super(message);
    }
}
