package org.jfrog.rtfs.dto.queue;

import lombok.Data;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
@Data
public class QueueState {
    private String repoKey;
    private String remoteUrl;
    private String remoteRepoKey;
}
