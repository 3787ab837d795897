package org.talleto.model;

import lombok.Data;

/**
 * A member's last known event of a repository's queue.
 */
@Data
public class QueuePosition {
    private String repoKey;
    private String remoteUrl;
    private String remoteRepoKey;
    private long eventId;
}
