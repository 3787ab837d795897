/*
 * Request body for a Load Healer mode change, whose compact constructor clamps the duration in
 * minutes.
 */
package org.talleto.rest.resource.system;

import org.talleto.throttling.lh.mode.LoadHealerMode;

public record LoadHealerModeRequest(LoadHealerMode mode , int durationMinutes) {

    // Default values
    private static final int MAX_DURATION_MINUTES = 4320; // 3 days
    private static final int DEFAULT_DURATION_MINUTES = 1440; // 1 day

    /**
     * Clamps durationMinutes before the fields are set: 5000 becomes 4320, while 0 or any negative
     * value becomes 1440.
     */
    public LoadHealerModeRequest{
        if (durationMinutes > MAX_DURATION_MINUTES) {
            durationMinutes = MAX_DURATION_MINUTES;
        }

        if (durationMinutes <= 0) {
            durationMinutes = DEFAULT_DURATION_MINUTES;
        }
    }
}
