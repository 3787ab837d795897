/*
 * Declares the operations behind the federation endpoints. They cover listing and inspecting
 * federated repositories, converting repositories between local and federated, full sync and
 * recovery of members, per-member event queues and this instance's own queue, metadata
 * invalidation, and the move onto RTFS through client, migration-status and priority calls.
 * FederatedRepoServiceImpl in this package implements it over the saved repository configuration
 * and one in-memory FederationState, which the queue, priority and status calls share.
 */
package org.talleto.federation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.Response;

import org.jfrog.rtfs.dto.member.FederatedConfigInfo;
import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.member.MirrorMemberInfo;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.jfrog.rtfs.dto.properties.NodePath;
import org.jfrog.rtfs.dto.queue.QueueState;
import org.jfrog.rtfs.dto.tasks.TaskRequest;
import org.jfrog.rtfs.module.member.MemberRemovalResponse;
import org.talleto.model.GridTopology;
import org.talleto.model.QueuePosition;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.FederationPriorityUpdateRtfsResponse;
import org.talleto.repo.FullSyncRtfsResponse;
import org.talleto.repo.RepoDetails;
import org.talleto.repo.RepoPriority;
import org.talleto.repo.UrlReposDetails;

/**
 * The federated repositories of this instance, their members and queues, and the switch onto the federation service
 * (RTFS). Rejections are {@link org.talleto.rest.exception.BadRequestException}s unless said otherwise.
 */
public interface FederatedRepoService {

    /**
     * Checks that the target can mirror the source; a {@link org.talleto.rest.exception.ConflictException} when the
     * target exists in another form.
     */
    void validate(String targetRepoKey, String baseUrl, long time, String repoType, String sourceRepoKey,
            boolean reposImportInProgress, boolean rtfsLocal, String projectKey);

    List<RepoDetails> getRepos();

    UrlReposDetails getBaseUrlAndRepos();

    /**
     * In the implementation this is true while RTFS is enabled and also while the migration status
     * is IN_PROGRESS, so events keep going to RTFS during the switch.
     */
    boolean shouldProcessEventsToRTFS();

    /**
     * The implementation returns a map sorted by repository key, each key holding the MemberStatus
     * list of that repository's members.
     */
    Map<String, ?> getMirrorStates();

    Map<String, Map<String, String>> getProperties(List<NodePath> nodes, String repoKey);

    Object getExtendedInfo(String repoKey);

    void migrate(String repoKey);

    /**
     * @return the repositories that failed, with their errors
     */
    HashMap<String, String> convertFederatedToLocal(List<String> repoKeys);

    /**
     * A null mirrorUrl selects every member, forceRun also takes disabled members, and isDry
     * deploys one comparison file per member without touching any queue.
     */
    FullSyncRtfsResponse triggerFullSync(String repoKey, String mirrorUrl, boolean forceRun, boolean isDry);

    void configSync(String repoKey);

    boolean isActive(String repoKey);

    String getMetadata(List<String> packageTypes);

    void invalidateMetadata(String packageType, String memberUrl, String proxyName);

    void enableRepos(List<String> repoTypes);

    void triggerRecovery(boolean allRepos);

    void triggerManualRecoveryForRepository(String repoKey);

    List<FederatedConfigInfo> getFederatedRepoConfigInfo();

    /**
     * A version older than the queue's stored one is rejected; an equal or newer one is stored,
     * and null keeps the stored version.
     */
    Response updateMemberStatus(String localRepoKey, MirrorMemberInfo member, boolean enable, Long version);

    long lastIdInTheSystem();

    /**
     * @return whether RTFS is enabled
     */
    boolean isMigrationOver();

    void reconnectFederationClient(boolean internal);

    Long remainingEventsInQueue(QueuePosition lastKnownState);

    void queueStop(String remoteMemberUrl, String remoteMemberKey, String sourceKey);

    void deregisterQueue(String sourceKey, String remoteMemberUrl, String remoteMemberKey);

    /**
     * A null timeToReset restarts from the repository's newest event; a deregistered queue is
     * rejected rather than reset.
     */
    void queueResetTo(QueueState queueState, boolean internal, Long timeToReset);

    TenantMoveStatus getTenantMoveStatus();

    void initFederationClient(boolean enable, boolean internal);

    FederationMigrationStatus getCurrentFederationStatus();

    void updateFederationStatus(FederationMigrationStatus status, boolean internal);

    FederationPriorityUpdateRtfsResponse updateFederationPriority(String repoKey, RepoPriority priority);

    MemberQueueState getInternalQueueState();

    void updateCursor(MemberQueueState state, Long timeToReset);

    void updatePropagateCreatedTimeProperty(boolean enabled);

    /**
     * @throws org.talleto.federation.exceptions.BinariesTaskException with the status to answer
     */
    void submitTask(TaskRequest task);

    boolean isFederatedBinaryProviderV2Active();

    List<String> getInconsistentRepos();

    /**
     * The URL is trimmed and matched exactly in every federated repository; a disabled match
     * aborts the whole removal unless the request skips the disabled check.
     */
    MemberRemovalResponse forceRemoveMember(String memberUrl);

    Response snapshotFederatedRepos();

    MigrationVerboseStatus getMigrationVerboseStatus();

    void setMigrationVerboseStatus(MigrationVerboseStatus status);

    /**
     * CREATED fails when the id already exists, UPDATED and DELETED when it does not; the
     * implementation reports these with IllegalStateException, not BadRequestException.
     */
    void handleGridTopologyChange(GridTopology topology, GridTopologyChangeType changeType, String gridTopologyId);

    /**
     * Stores the setting only; the binary provider is chosen at start.
     */
    void updateBinaryTasksFeatureStatus(boolean enable);

    boolean isBinaryTasksEnabled();
}
