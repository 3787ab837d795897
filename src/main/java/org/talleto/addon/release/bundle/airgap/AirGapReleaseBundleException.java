/*
 * A checked failure of an air-gap release bundle import or export, with an optional cause.
 */
package org.talleto.addon.release.bundle.airgap;

public class AirGapReleaseBundleException extends Exception {

    public AirGapReleaseBundleException(String message) {
        super(message);
    }

    public AirGapReleaseBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
