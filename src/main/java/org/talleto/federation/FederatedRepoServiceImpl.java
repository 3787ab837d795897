/*
 * Implements the federation service on two stores: repository types and member lists live in the
 * central configuration, while queues, event ids, priorities, metadata invalidation times, grid
 * topologies and the RTFS and migration flags live in the shared FederationState. Reads go through
 * repositoryService, and every configuration change goes through editRepos, which applies one edit
 * to the mutable descriptor and then saves and reloads it. Most per-repository calls first resolve
 * the key with federated(), and queue calls go through memberQueue(), which also checks membership
 * and registration. FederationState.addEvent numbers events, and a member queue's cursor marks how
 * far that member has come, so addEvent, sync and the reset calls move cursors.
 */
package org.talleto.federation;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.jfrog.common.JsonUtils;
import org.jfrog.rtfs.dto.member.FederatedConfigInfo;
import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.member.MirrorMemberInfo;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.jfrog.rtfs.dto.properties.NodePath;
import org.jfrog.rtfs.dto.queue.QueueState;
import org.jfrog.rtfs.dto.tasks.TaskRequest;
import org.jfrog.rtfs.module.member.MemberRemovalResponse;
import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.common.federation.FederatedRequestCustomContext;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.federation.exceptions.BinariesTaskException;
import org.talleto.federation.exceptions.FederatedRemoteMembersUpdateException;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.federation.rtfs.FederationState.MemberQueue;
import org.talleto.model.GridTopology;
import org.talleto.model.QueuePosition;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfig.Member;
import org.talleto.repo.ArtifactoryFederationServiceException;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.FederationPriorityUpdateRtfsResponse;
import org.talleto.repo.FullSyncRtfsResponse;
import org.talleto.repo.RepoDetails;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.RepoPriority;
import org.talleto.repo.UrlReposDetails;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ConflictException;
import org.talleto.storage.fs.service.FileService;

/**
 * Federated repositories are those {@code etc/config.json} declares with type {@code federated}; their members are
 * kept there too. What RTFS and the remote members would do is done on the in-memory {@link FederationState}.
 */
@Service
@RequiredArgsConstructor
public class FederatedRepoServiceImpl implements FederatedRepoService {

    private final CentralConfigService configService;
    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final FederatedFullSyncRepoService fullSyncService;
    private final FederatedRequestCustomContext requestContext;
    /**
     * Shared in-memory state; editRepos never writes it, so a configuration save neither stores
     * nor undoes queue, priority or flag changes.
     */
    private final FederationState state;
    private final FederatedBinaryTasksServiceImpl binaryTasks;

    /** A member of a repository with its queue. */
    public record MemberStatus(String url, String repoKey, boolean enabled, MemberQueueState state, long lastEventId,
            long pendingEvents) {
    }

    /**
     * Answer of getExtendedInfo, and one element per repository of snapshotFederatedRepos;
     * priority is NORMAL when none was set.
     */
    public record RepoInfo(String repoKey, String packageType, String projectKey, RepoPriority priority,
            List<MemberStatus> members) {
    }

    /**
     * Checks run in a fixed order, so the first failing one is reported: absent (bad request), not
     * federated (conflict), other package type (bad request), other project (conflict), then RTFS
     * required when rtfsLocal.
     */
    @Override
    public void validate(String targetRepoKey, String baseUrl, long time, String repoType, String sourceRepoKey,
            boolean reposImportInProgress, boolean rtfsLocal, String projectKey) {
        RepoConfig repo = repositoryService.getRepoConfigByKey(targetRepoKey);
        if (repo == null) {
            throw new BadRequestException("Repository '%s' does not exist".formatted(targetRepoKey));
        }
        if (!isFederated(repo)) {
            throw new ConflictException("Repository '%s' exists and is not federated".formatted(targetRepoKey));
        }
        // A null repoType skips this check; an unknown type name becomes a BadRequestException in
        // packageType.
        if (repoType != null && repo.getRepoType() != packageType(repoType)) {
            throw new BadRequestException("Repository '%s' is of type %s, not %s".formatted(targetRepoKey, repo.getRepoType().getType(), repoType));
        }
        // A blank projectKey counts as no project, so an empty string and null both match a
        // repository without a project key.
        if (!Objects.equals(StringUtils.defaultIfBlank(projectKey, null), repo.getProjectKey())) {
            throw new ConflictException("Repository '%s' belongs to project %s, not %s".formatted(targetRepoKey, repo.getProjectKey(), projectKey));
        }
        if (rtfsLocal && !state.isRtfsEnabled()) {
            throw new BadRequestException("RTFS is not enabled on this instance");
        }
    }

    @Override
    public List<RepoDetails> getRepos() {
        return federatedRepos().map(repo -> new RepoDetails(repo.getKey(), repo.getRepoType().getType(), repo.getProjectKey())).toList();
    }

    @Override
    public UrlReposDetails getBaseUrlAndRepos() {
        // The descriptor's configured base URL or its default; a blank result is rejected rather
        // than returned.
        String baseUrl = configService.getDescriptor().getFederatedRepoUrlBaseOrDefault();
        if (StringUtils.isBlank(baseUrl)) {
            throw new BadRequestException("The federated base URL is not configured");
        }
        return new UrlReposDetails(baseUrl, getRepos());
    }

    @Override
    public boolean shouldProcessEventsToRTFS() {
        return state.isRtfsEnabled() || state.getMigrationStatus() == FederationMigrationStatus.IN_PROGRESS;
    }

    @Override
    public Map<String, List<MemberStatus>> getMirrorStates() {
        // TreeMap sorts the result by repository key; the merge function keeps the first entry if
        // two configs share a key.
        return federatedRepos().collect(Collectors.toMap(RepoConfig::getKey, this::memberStatuses, (a, b) -> a, TreeMap::new));
    }

    @Override
    public Map<String, Map<String, String>> getProperties(List<NodePath> nodes, String repoKey) {
        // Called only for its check: it throws unless repoKey is federated.
        federated(repoKey);
        // LinkedHashMap keeps the order of the requested nodes; a path given twice keeps one entry
        // holding the later lookup.
        Map<String, Map<String, String>> properties = new LinkedHashMap<>();
        nodes.forEach(node -> properties.put(node.getPath(), fileService.getProperties(RepoPathFactory.create(repoKey, node.getPath()))));
        return properties;
    }

    @Override
    public RepoInfo getExtendedInfo(String repoKey) {
        RepoConfig repo = federated(repoKey);
        return new RepoInfo(repoKey, repo.getRepoType().getType(), repo.getProjectKey(), priority(repoKey), memberStatuses(repo));
    }

    @Override
    public void migrate(String repoKey) {
        RepoConfig repo = repositoryService.getRepoConfigByKey(repoKey);
        // Only a LOCAL repository can be migrated; anything else is rejected before the
        // configuration is touched.
        if (repo == null || !RepoConfig.LOCAL.equals(repo.getType())) {
            throw new BadRequestException("Repository '%s' is not a local repository".formatted(repoKey));
        }
        // Only the type changes; members stay as configured and no queue is set up here.
        editRepos(repos -> find(repos, repoKey).setType(RepoConfig.FEDERATED));
    }

    @Override
    public HashMap<String, String> convertFederatedToLocal(List<String> repoKeys) {
        // Failures are collected per key instead of thrown, so one bad key does not stop the
        // others, and all conversions are saved once after the loop.
        HashMap<String, String> failed = new HashMap<>();
        editRepos(repos -> repoKeys.forEach(key -> {
            RepoConfig repo = find(repos, key);
            if (repo == null) {
                failed.put(key, "Repository does not exist");
            } else if (!isFederated(repo)) {
                failed.put(key, "Repository is not federated");
            } else {
                repo.setType(RepoConfig.LOCAL);
                // Clearing the members and dropping the repository's queues leaves no member or
                // queue state behind for the now local repository.
                repo.getMembers().clear();
                state.getQueues().values().removeIf(queue -> queue.getRepoKey().equals(key));
            }
        }));
        return failed;
    }

    @Override
    public FullSyncRtfsResponse triggerFullSync(String repoKey, String mirrorUrl, boolean forceRun, boolean isDry) {
        RepoConfig repo = federated(repoKey);
        // Example: members A (enabled) and B (disabled) with mirrorUrl null and forceRun false
        // give [A]; forceRun true gives [A, B]; B's URL without forceRun gives none, which is
        // rejected below.
        List<Member> targets = repo.getMembers().stream()
                .filter(member -> (mirrorUrl == null || member.getUrl().equals(mirrorUrl)) && (forceRun || member.isEnabled())).toList();
        if (targets.isEmpty()) {
            throw new BadRequestException("Repository '%s' has no %smember %s".formatted(repoKey, forceRun ? "" : "enabled ", StringUtils.defaultString(mirrorUrl)));
        }
        if (isDry) {
            // The local file list is built once and shared by every member's comparison.
            List<String> files = localFiles(repoKey);
            List<String> results = targets.stream().map(member -> {
                // Example: repository libs and member key libs-eu at time 1700 give
                // libs-libs-eu-1700-compare-result.json; the millisecond timestamp separates runs
                // made at different times.
                String name = "%s-%s-%d-compare-result.json".formatted(repoKey, member.getRepoKey(), System.currentTimeMillis());
                String comparison = JsonUtils.getInstance().valueToString(Map.of("repoKey", repoKey, "member",
                        member.getUrl() + "/" + member.getRepoKey(), "memberLastEventId", queue(repoKey, member).getCursor(),
                        "lastEventId", state.lastEventId(), "localFiles", files), true);
                // Each comparison is deployed as a file tagged with this node's id; the deployed
                // paths form the response.
                return fullSyncService.deployDryFullSyncFile(name, new ByteArrayInputStream(comparison.getBytes()),
                        ConstantValues.nodeId.getString(), repoKey, member.getRepoKey()).getPath();
            }).toList();
            return new FullSyncRtfsResponse("Dry full sync of '%s' compared with %d member(s)".formatted(repoKey, results.size()), results);
        }
        // A real run calls sync for each target, which marks its queue RUNNING and moves its
        // cursor.
        targets.forEach(member -> sync(repoKey, member));
        return new FullSyncRtfsResponse("Full sync of '%s' ran to %d member(s)".formatted(repoKey, targets.size()), null);
    }

    @Override
    public void configSync(String repoKey) {
        RepoConfig repo = federated(repoKey);
        // The event is added before the disabled check, so cursor moves on enabled running queues
        // remain even when the exception follows.
        addEvent(repo);
        List<String> disabled = repo.getMembers().stream().filter(member -> !member.isEnabled())
                .map(member -> member.getUrl() + "/" + member.getRepoKey()).toList();
        if (!disabled.isEmpty()) {
            throw new FederatedRemoteMembersUpdateException("Failed to update the disabled remote members " + disabled);
        }
    }

    @Override
    public boolean isActive(String repoKey) {
        // federated() throws for any key that is not federated, so this returns true or throws and
        // never returns false.
        return federated(repoKey) != null;
    }

    @Override
    public String getMetadata(List<String> packageTypes) {
        if (packageTypes == null || packageTypes.isEmpty()) {
            throw new BadRequestException("No package types given");
        }
        Map<String, Object> metadata = new TreeMap<>();
        packageTypes.forEach(type -> {
            RepoType repoType = packageType(type);
            // Invalidation times are looked up by RepoType.getType(), the key invalidateMetadata
            // writes; 0 means the type was never invalidated.
            metadata.put(type, Map.of("repositories", federatedRepos().filter(repo -> repo.getRepoType() == repoType).map(RepoConfig::getKey).toList(),
                    "invalidated", state.getMetadataInvalidations().getOrDefault(repoType.getType(), 0L)));
        });
        return JsonUtils.getInstance().valueToString(metadata, false);
    }

    @Override
    public void invalidateMetadata(String packageType, String memberUrl, String proxyName) {
        // All types stamped in one call share this timestamp; a null packageType stamps every
        // RepoType.
        long now = System.currentTimeMillis();
        (packageType == null ? Stream.of(RepoType.values()) : Stream.of(packageType(packageType)))
                .forEach(type -> state.getMetadataInvalidations().put(type.getType(), now));
    }

    @Override
    public void enableRepos(List<String> repoTypes) {
        // All type names are converted before editing, so one unknown name rejects the call with
        // no save.
        List<RepoType> types = repoTypes.stream().map(this::packageType).toList();
        // Enables every member of each matching federated repository; repositories of other types
        // are left as they are.
        editRepos(repos -> repos.stream().filter(repo -> isFederated(repo) && types.contains(repo.getRepoType()))
                .forEach(repo -> repo.getMembers().forEach(member -> member.setEnabled(true))));
    }

    @Override
    public void triggerRecovery(boolean allRepos) {
        // With allRepos false only repositories with a DEREGISTERED member queue are synced;
        // within a chosen repository every member is synced, disabled ones included.
        federatedRepos().filter(repo -> allRepos || isInconsistent(repo)).forEach(repo -> repo.getMembers().forEach(member -> sync(repo.getKey(), member)));
    }

    @Override
    public void triggerManualRecoveryForRepository(String repoKey) {
        // Unlike triggerRecovery, this syncs the repository whatever its queue states.
        federated(repoKey).getMembers().forEach(member -> sync(repoKey, member));
    }

    @Override
    public List<FederatedConfigInfo> getFederatedRepoConfigInfo() {
        return federatedRepos().map(repo -> new FederatedConfigInfo(repo.getKey(), repo.getRepoType().getType(),
                repo.getProjectKey(), priority(repo.getKey()), repo.getMembers())).toList();
    }

    @Override
    public Response updateMemberStatus(String localRepoKey, MirrorMemberInfo member, boolean enable, Long version) {
        // anyState true lets a DEREGISTERED queue have its status changed too; membership is still
        // checked.
        MemberQueue queue = memberQueue(localRepoKey, member.getUrl(), member.getRepoKey(), true);
        // Example: with stored version 5, a request with 4 is rejected and 5 or 6 is accepted; a
        // null on either side skips the check.
        if (version != null && queue.getVersion() != null && version < queue.getVersion()) {
            throw new ArtifactoryFederationServiceException("Member status version %d is older than the current version %d".formatted(version, queue.getVersion()));
        }
        // The version is stored before the configuration edit, so it stays even if editRepos
        // throws.
        queue.setVersion(Optional.ofNullable(version).orElse(queue.getVersion()));
        editRepos(repos -> find(repos, localRepoKey).getMembers().stream().filter(m -> isMember(m, member.getUrl(), member.getRepoKey()))
                .forEach(m -> m.setEnabled(enable)));
        return Response.ok("Member %s/%s of '%s' %s".formatted(member.getUrl(), member.getRepoKey(), localRepoKey, enable ? "enabled" : "disabled")).build();
    }

    @Override
    public long lastIdInTheSystem() {
        return state.lastEventId();
    }

    @Override
    public boolean isMigrationOver() {
        return state.isRtfsEnabled();
    }

    @Override
    public void reconnectFederationClient(boolean internal) {
        // RTFS must be enabled; reconnecting only marks this instance's queue RUNNING.
        requireRtfs();
        state.setInternalQueueState(MemberQueueState.RUNNING);
    }

    @Override
    public Long remainingEventsInQueue(QueuePosition lastKnownState) {
        // The member must be configured and its queue registered; the count is
        // FederationState.remaining from the given event id.
        MemberQueue queue = memberQueue(lastKnownState.getRepoKey(), lastKnownState.getRemoteUrl(), lastKnownState.getRemoteRepoKey(), false);
        return state.remaining(queue, lastKnownState.getEventId());
    }

    @Override
    public void queueStop(String remoteMemberUrl, String remoteMemberKey, String sourceKey) {
        // A DEREGISTERED queue is rejected by memberQueue; stopping leaves the cursor where it is.
        memberQueue(sourceKey, remoteMemberUrl, remoteMemberKey, false).setState(MemberQueueState.STOPPED);
    }

    @Override
    public void deregisterQueue(String sourceKey, String remoteMemberUrl, String remoteMemberKey) {
        // A queue that is already DEREGISTERED is rejected rather than deregistered again.
        memberQueue(sourceKey, remoteMemberUrl, remoteMemberKey, false).setState(MemberQueueState.DEREGISTERED);
    }

    /**
     * Restarts the queue from the last event before the time (from its newest event without one): later events are
     * sent again.
     */
    @Override
    public void queueResetTo(QueueState queueState, boolean internal, Long timeToReset) {
        MemberQueue queue = memberQueue(queueState.getRepoKey(), queueState.getRemoteUrl(), queueState.getRemoteRepoKey(), false);
        // A null time becomes Long.MAX_VALUE, which selects the newest event of the queue's
        // repository.
        queue.setCursor(state.lastEventBefore(queue.getRepoKey(), timeToReset == null ? Long.MAX_VALUE : timeToReset));
        // The queue runs again after the reset even if it was STOPPED.
        queue.setState(MemberQueueState.RUNNING);
    }

    @Override
    public TenantMoveStatus getTenantMoveStatus() {
        // DEREGISTERED queues are ignored; with no federated repositories or no members the answer
        // is READY.
        return federatedRepos().flatMap(repo -> repo.getMembers().stream().map(member -> queue(repo.getKey(), member)))
                .anyMatch(queue -> queue.getState() != MemberQueueState.DEREGISTERED
                && state.remaining(queue, Long.MAX_VALUE) > 0) ? TenantMoveStatus.EVENTS_PENDING : TenantMoveStatus.READY;
    }

    @Override
    public void initFederationClient(boolean enable, boolean internal) {
        state.setRtfsEnabled(enable);
    }

    @Override
    public FederationMigrationStatus getCurrentFederationStatus() {
        return state.getMigrationStatus();
    }

    @Override
    public void updateFederationStatus(FederationMigrationStatus status, boolean internal) {
        // A null status throws NullPointerException with this message, not a BadRequestException.
        state.setMigrationStatus(Objects.requireNonNull(status, "Query param 'status' is required"));
    }

    @Override
    public FederationPriorityUpdateRtfsResponse updateFederationPriority(String repoKey, RepoPriority priority) {
        // The key is checked before RTFS, so an unknown repository is a bad request even while
        // RTFS is off.
        federated(repoKey);
        requireRtfs();
        // Stored only in FederationState; priority() falls back to NORMAL for repositories without
        // an entry.
        state.getPriorities().put(repoKey, priority);
        return new FederationPriorityUpdateRtfsResponse("Priority of '%s' set to %s".formatted(repoKey, priority));
    }

    @Override
    public MemberQueueState getInternalQueueState() {
        return state.getInternalQueueState();
    }

    /**
     * Sets the state of this instance's queue to RTFS and, with a time, moves its cursor back to the last event before
     * it.
     */
    @Override
    public void updateCursor(MemberQueueState queueState, Long timeToReset) {
        // Both checks run before any change, so a rejected call leaves the internal state and
        // cursor as they were.
        if (queueState == MemberQueueState.DEREGISTERED) {
            throw new BadRequestException("The internal queue cannot be deregistered");
        }
        if (timeToReset != null && timeToReset > System.currentTimeMillis()) {
            throw new BadRequestException("timeToReset %d is in the future".formatted(timeToReset));
        }
        // Without a time only the state changes and the internal cursor stays.
        state.setInternalQueueState(queueState);
        if (timeToReset != null) {
            state.setInternalCursor(state.lastEventBefore(null, timeToReset));
        }
    }

    @Override
    public void updatePropagateCreatedTimeProperty(boolean enabled) {
        requireRtfs();
        state.setPropagateCreatedTime(enabled);
    }

    @Override
    public void submitTask(TaskRequest task) {
        // Checks run in order, each with its own HTTP status: provider inactive 409, repository
        // missing or not federated 404, bad sha1 400.
        if (!isFederatedBinaryProviderV2Active()) {
            throw new BinariesTaskException(HttpStatus.SC_CONFLICT, "The federated binary provider v2 is not active");
        }
        RepoConfig repo = repositoryService.getRepoConfigByKey(task.repoKey());
        if (repo == null || !isFederated(repo)) {
            throw new BinariesTaskException(HttpStatus.SC_NOT_FOUND, "Repository '%s' is not federated".formatted(task.repoKey()));
        }
        // The sha1 must be exactly 40 hex digits in either case; 39 digits or a letter such as g
        // fails with 400.
        if (task.sha1() == null || !task.sha1().matches("[0-9a-fA-F]{40}")) {
            throw new BinariesTaskException(HttpStatus.SC_BAD_REQUEST, "Invalid sha1 '%s'".formatted(task.sha1()));
        }
        // The task is stamped with the current time and handed to binaryTasks.
        binaryTasks.run(new FederationState.Task(task.repoKey(), task.sha1(), System.currentTimeMillis()));
    }

    /**
     * The provider is chosen at start; the stored feature flag is not kept over a restart, so only the setting loads
     * it.
     */
    @Override
    public boolean isFederatedBinaryProviderV2Active() {
        return ConstantValues.federatedForceLoadFederatedProviderV2ForTestDefault.getBoolean();
    }

    @Override
    public List<String> getInconsistentRepos() {
        // A repository is inconsistent when any member's queue is DEREGISTERED.
        return federatedRepos().filter(this::isInconsistent).map(RepoConfig::getKey).toList();
    }

    /**
     * Removes the member from every federated repository. A disabled member is removed only when the request skips the
     * disabled check.
     */
    @Override
    public MemberRemovalResponse forceRemoveMember(String memberUrl) {
        // Null becomes empty and surrounding spaces are dropped before the exact URL match.
        String url = StringUtils.trimToEmpty(memberUrl);
        List<String> removedFrom = new ArrayList<>();
        editRepos(repos -> repos.stream().filter(this::isFederated).forEach(repo -> {
            // Repositories are handled in order, so a disabled match throws midway; editRepos then
            // skips the save and the queue cleanup below never runs.
            if (!requestContext.isSkipDisabledCheck() && repo.getMembers().stream().anyMatch(member -> member.getUrl().equals(url) && !member.isEnabled())) {
                throw new ArtifactoryFederationServiceException("Member %s of '%s' is disabled".formatted(url, repo.getKey()));
            }
            // Every member with the URL is removed, whatever its repository key.
            if (repo.getMembers().removeIf(member -> member.getUrl().equals(url))) {
                removedFrom.add(repo.getKey());
            }
        }));
        // Queues are dropped by remote URL in every repository, only after the configuration was
        // saved.
        state.getQueues().values().removeIf(queue -> queue.getRemoteUrl().equals(url));
        // The response reports failure only when no federated repository had the URL.
        return removedFrom.isEmpty() ? new MemberRemovalResponse(false, "%s is not a member of any federated repository".formatted(url))
                : new MemberRemovalResponse(true, "Member %s removed from %s".formatted(url, removedFrom));
    }

    @Override
    public Response snapshotFederatedRepos() {
        requireRtfs();
        // RTFS must be enabled; each repository is resolved again through getExtendedInfo, giving
        // a list of RepoInfo.
        return Response.ok(federatedRepos().map(repo -> getExtendedInfo(repo.getKey())).toList()).build();
    }

    @Override
    public MigrationVerboseStatus getMigrationVerboseStatus() {
        // Reading before any status was set throws IllegalStateException rather than returning
        // null.
        return Optional.ofNullable(state.getVerboseStatus()).orElseThrow(() -> new IllegalStateException("No verbose migration status was set"));
    }

    @Override
    public void setMigrationVerboseStatus(MigrationVerboseStatus status) {
        state.setVerboseStatus(status);
    }

    @Override
    public void handleGridTopologyChange(GridTopology topology, GridTopologyChangeType changeType, String gridTopologyId) {
        Map<String, GridTopology> topologies = state.getGridTopologies();
        // Example: CREATED on an existing id gets the old value back from putIfAbsent and fails;
        // UPDATED or DELETED on a missing id get null from replace or remove and fail.
        boolean failed = switch (changeType) {
            case CREATED -> topologies.putIfAbsent(gridTopologyId, topology) != null;
            case UPDATED -> topologies.replace(gridTopologyId, topology) == null;
            case DELETED -> topologies.remove(gridTopologyId) == null;
        };
        if (failed) {
            // Only CREATED fails for an existing id, so every other type is reported as missing.
            throw new IllegalStateException("Grid topology %s %s".formatted(gridTopologyId,
                    changeType == GridTopologyChangeType.CREATED ? "already exists" : "does not exist"));
        }
    }

    @Override
    public void updateBinaryTasksFeatureStatus(boolean enable) {
        // Only the flag in FederationState changes; isFederatedBinaryProviderV2Active does not
        // read it.
        state.setBinaryTasksEnabled(enable);
    }

    @Override
    public boolean isBinaryTasksEnabled() {
        return state.isBinaryTasksEnabled();
    }

    private boolean isFederated(RepoConfig repo) {
        return RepoConfig.FEDERATED.equals(repo.getType());
    }

    private Stream<RepoConfig> federatedRepos() {
        // Reads the current repository configuration, not the mutable descriptor editRepos works
        // on.
        return repositoryService.getRepoConfigs().stream().filter(this::isFederated);
    }

    /**
     * Shared key check: a missing and a non-federated repository give the same
     * BadRequestException.
     */
    private RepoConfig federated(String repoKey) {
        RepoConfig repo = repositoryService.getRepoConfigByKey(repoKey);
        if (repo == null || !isFederated(repo)) {
            throw new BadRequestException("Repository '%s' is not a federated repository".formatted(repoKey));
        }
        return repo;
    }

    /**
     * Keeps the message of the IllegalArgumentException from RepoType.fromType but answers it as a
     * bad request.
     */
    private RepoType packageType(String type) {
        try {
            return RepoType.fromType(type);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * First repository with the exact key, or null, which convertFederatedToLocal reports as a
     * missing repository.
     */
    private static RepoConfig find(List<RepoConfig> repos, String repoKey) {
        return repos.stream().filter(repo -> repo.getKey().equals(repoKey)).findFirst().orElse(null);
    }

    /**
     * The whole edit is saved once after the consumer returns; if the consumer throws,
     * saveEditedDescriptorAndReload is never reached.
     */
    private void editRepos(Consumer<List<RepoConfig>> edit) {
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        edit.accept(descriptor.getRepositories());
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    private RepoPriority priority(String repoKey) {
        return state.getPriorities().getOrDefault(repoKey, RepoPriority.NORMAL);
    }

    /**
     * Both URL and repository key must match exactly; the same URL with another key is another
     * member.
     */
    private static boolean isMember(Member member, String url, String repoKey) {
        return member.getUrl().equals(url) && member.getRepoKey().equals(repoKey);
    }

    private MemberQueue queue(String repoKey, Member member) {
        return state.queue(repoKey, member.getUrl(), member.getRepoKey());
    }

    /**
     * @return the queue of a member of the federated repository, which must be registered unless {@code anyState}
     */
    private MemberQueue memberQueue(String repoKey, String url, String memberKey, boolean anyState) {
        // Membership is checked against the configuration before the queue is looked up.
        if (federated(repoKey).getMembers().stream().noneMatch(member -> isMember(member, url, memberKey))) {
            throw new BadRequestException("%s/%s is not a member of '%s'".formatted(url, memberKey, repoKey));
        }
        MemberQueue queue = state.queue(repoKey, url, memberKey);
        // DEREGISTERED queues are refused unless anyState; RUNNING and STOPPED queues pass.
        if (!anyState && queue.getState() == MemberQueueState.DEREGISTERED) {
            throw new BadRequestException("The queue of %s/%s is not registered".formatted(url, memberKey));
        }
        return queue;
    }

    private List<MemberStatus> memberStatuses(RepoConfig repo) {
        return repo.getMembers().stream().map(member -> {
            MemberQueue queue = queue(repo.getKey(), member);
            // lastEventId is the queue's cursor; pendingEvents is FederationState.remaining with
            // Long.MAX_VALUE, the same count getTenantMoveStatus uses.
            return new MemberStatus(member.getUrl(), member.getRepoKey(), member.isEnabled(), queue.getState(),
                    queue.getCursor(), state.remaining(queue, Long.MAX_VALUE));
        }).toList();
    }

    private boolean isInconsistent(RepoConfig repo) {
        return repo.getMembers().stream().anyMatch(member -> queue(repo.getKey(), member).getState() == MemberQueueState.DEREGISTERED);
    }

    /**
     * A new event of the repository; the enabled members with running queues receive it at once.
     */
    private void addEvent(RepoConfig repo) {
        // Disabled members and queues that are not RUNNING keep their old cursor and fall behind
        // until sync or a reset moves it.
        long id = state.addEvent(repo.getKey());
        repo.getMembers().stream().filter(Member::isEnabled).map(member -> queue(repo.getKey(), member))
                .filter(queue -> queue.getState() == MemberQueueState.RUNNING).forEach(queue -> queue.setCursor(id));
    }

    /**
     * Registers and restarts the member's queue, which receives the events it missed.
     */
    private void sync(String repoKey, Member member) {
        MemberQueue queue = queue(repoKey, member);
        // Setting RUNNING also brings back a STOPPED or DEREGISTERED queue.
        queue.setState(MemberQueueState.RUNNING);
        // Long.MAX_VALUE selects the repository's newest event as the new cursor.
        queue.setCursor(state.lastEventBefore(repoKey, Long.MAX_VALUE));
    }

    private void requireRtfs() {
        // Failure here is an ArtifactoryFederationServiceException, not a BadRequestException.
        if (!state.isRtfsEnabled()) {
            throw new ArtifactoryFederationServiceException("The federation service (RTFS) is not enabled");
        }
    }

    private List<String> localFiles(String repoKey) {
        // Paths are made relative to the repository root and sorted, so the same files always give
        // the same list.
        Path root = fileService.getFile(RepoPathFactory.create(repoKey)).toPath();
        return fileService.walk(RepoPathFactory.create(repoKey)).stream().filter(Files::isRegularFile)
                .map(file -> root.relativize(file).toString()).sorted().toList();
    }
}
