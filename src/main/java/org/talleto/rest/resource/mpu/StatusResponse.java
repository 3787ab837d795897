/*
 * Upload status body with two shapes: an error form with zero progress and no checksum token, or a
 * progress form with no error.
 */
package org.talleto.rest.resource.mpu;

import javax.annotation.Nullable;

public record StatusResponse(String status, String error, int progress, @Nullable String checksumToken) {

    public StatusResponse(String status, String error) {
        this(status, error, 0, null);
    }

    public StatusResponse(String status, int progress, String checksumToken) {
        this(status, null, progress, checksumToken);
    }
}
