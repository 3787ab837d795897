package org.talleto.addon.release.bundle.airgap;

/**
 * Invalid import input: a broken archive or a bad bundle.
 */
public class AirGapReleaseBundleValidationException extends AirGapReleaseBundleException {

    public AirGapReleaseBundleValidationException(String message) {
        super(message);
    }
}
