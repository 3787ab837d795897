package org.talleto.federation;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The failed binary tasks of a repository, for one member when {@code remoteUrl} is set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FederatedArtifactsStatusInfo(String repoKey, String remoteUrl, long failedTasks) {
}
