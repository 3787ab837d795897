/*
 * Event status of one repository: its last event id and, for each mirror, status, last received
 * event, pending count and lag in milliseconds, with v2-only fields omitted when null.
 */
package org.talleto.federation;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

public record FederatedMirrorEventsStatusInfo(String repoKey, long lastEventId, List<MirrorStatus> mirrors) {

    /**
     * {@code queueState} and {@code statusVersion} are given in v2 only.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record MirrorStatus(String remoteUrl, String remoteRepoKey, String status, long lastReceivedEventId,
            long pendingEvents, long lagInMs, String queueState, Long statusVersion) {
    }
}
