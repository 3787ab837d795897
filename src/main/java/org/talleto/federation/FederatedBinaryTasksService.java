package org.talleto.federation;

import java.util.List;

import org.talleto.federation.rtfs.FederationState.Task;

/**
 * The failed binary tasks of the federated repositories. A blank {@code sha1} selects every binary; a repository that is
 * not federated is a {@link org.talleto.rest.exception.BadRequestException}.
 */
public interface FederatedBinaryTasksService {

    /**
     * @param limit page size, all when null
     * @param page  0-based, 0 when null
     */
    List<Task> getFailingTasks(String repoKey, Integer limit, Integer page);

    /**
     * Runs the selected failed tasks again.
     *
     * @return how many ran
     */
    int replayTasks(String repoKey, String sha1);

    /**
     * @return how many were deleted
     */
    int deleteRepoFailedTasksByBinary(String repoKey, String sha1);

    FederatedArtifactsStatusInfo getBinariesTasksInfo(String repoKey);
}
