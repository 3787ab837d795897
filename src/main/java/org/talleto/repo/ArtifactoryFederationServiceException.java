package org.talleto.repo;

/**
 * The federation service (RTFS) failed or refused a call.
 */
public class ArtifactoryFederationServiceException extends RuntimeException {

    public ArtifactoryFederationServiceException(String message) {
        super(message);
    }
}
