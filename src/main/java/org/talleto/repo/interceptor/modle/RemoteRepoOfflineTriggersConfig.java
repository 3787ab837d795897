package org.talleto.repo.interceptor.modle;

import lombok.Data;

/**
 * When a remote repository is taken offline: after this many consecutive failed requests to its remote, for this
 * many minutes.
 */
@Data
public class RemoteRepoOfflineTriggersConfig {
    private boolean enabled;
    private int consecutiveFailures = 10;
    private int offlineMinutes = 5;
}
