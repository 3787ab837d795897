package org.talleto.federation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.federation.FederatedMirrorEventsStatusInfo.MirrorStatus;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.federation.rtfs.FederationState.MemberQueue;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfig.Member;
import org.talleto.repo.ConnectionStatesRtfsResponse;
import org.talleto.repo.StateListRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse.FederationStates;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;

/**
 * Computed from the members in {@code etc/config.json} and their queues, events and failed binary tasks in
 * {@link FederationState}.
 */
@Service
@RequiredArgsConstructor
public class FederatedStatusServiceImpl implements FederatedStatusService {

    private final RepositoryService repositoryService;
    private final FederationState state;

    /**
     * The state of a member (its queue) and of a federation (its worst member, or failed binary tasks), best first.
     */
    enum Health {
        HEALTHY, BINARIES_FAILING, LAGGING, DISABLED, STOPPED, DEREGISTERED, NO_MEMBERS
    }

    private record Mirror(RepoConfig repo, Member member, MemberQueue queue) {
    }

    @Override
    public List<MirrorLagInfo> getMirrorsLagWithThreshold(Long thresholdTimeInMs) {
        long now = System.currentTimeMillis();
        long threshold = Optional.ofNullable(thresholdTimeInMs).orElse(0L);
        return federatedRepos().flatMap(this::mirrors)
                .map(m -> new MirrorLagInfo(m.repo().getKey(), m.member().getUrl(), m.member().getRepoKey(), lag(m, now), pending(m)))
                .filter(info -> info.pendingEvents() > 0 && info.lagInMs() >= threshold)
                .toList();
    }

    @Override
    public List<UnavailableMirrorInfo> getUnavailableMirrorsByTypeAndDifferentProvidedStatus() {
        return federatedRepos().flatMap(this::mirrors).flatMap(m -> Stream.of(health(m))
                        .filter(health -> health.compareTo(Health.DISABLED) >= 0)
                        .map(health -> new UnavailableMirrorInfo(m.repo().getKey(), m.member().getUrl(), m.member().getRepoKey(), health.name())))
                .toList();
    }

    @Override
    public JpdFederationStatus getCurrentJpdFederationStatus() {
        return new JpdFederationStatus((int) federatedRepos().count(), (int) federatedRepos().flatMap(this::mirrors).count(),
                getMirrorsLagWithThreshold(null).size(), getUnavailableMirrorsByTypeAndDifferentProvidedStatus().size(),
                state.getTasks().size(), state.lastEventId());
    }

    @Override
    public StateListRtfsResponse getFederationStateList(List<String> statuses) {
        Set<Health> wanted = statuses == null ? EnumSet.allOf(Health.class) : statuses.stream().map(status -> {
            try {
                return Health.valueOf(status.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Unknown federation state '%s', expected one of %s".formatted(status, List.of(Health.values())));
            }
        }).collect(Collectors.toSet());
        return StateListRtfsResponse.builder().federations(federatedRepos().flatMap(repo -> Stream.of(health(repo))
                        .filter(wanted::contains)
                        .map(health -> new StateListRtfsResponse.Federation(repo.getKey(), health.name(), repo.getMembers().size())))
                .toList()).build();
    }

    @Override
    public StateSummaryRtfsResponse getFederationSummary() {
        Map<Health, Long> counts = federatedRepos().collect(Collectors.groupingBy(this::health, Collectors.counting()));
        Function<Health, Long> count = health -> counts.getOrDefault(health, 0L);
        return StateSummaryRtfsResponse.builder().federationStates(new FederationStates(federatedRepos().count(),
                count.apply(Health.HEALTHY), count.apply(Health.BINARIES_FAILING), count.apply(Health.LAGGING),
                count.apply(Health.DISABLED), count.apply(Health.STOPPED), count.apply(Health.DEREGISTERED),
                count.apply(Health.NO_MEMBERS))).build();
    }

    @Override
    public ConnectionStatesRtfsResponse getConnectionStates(String repoKey) {
        return new ConnectionStatesRtfsResponse(mirrors(rtfsRepo(repoKey))
                .map(m -> new ConnectionStatesRtfsResponse.Connection(m.member().getUrl(), m.member().getRepoKey(), health(m).name()))
                .toList());
    }

    @Override
    public FederatedArtifactsStatusInfo getRepoBinariesState(String repoKey, String remoteUrl) {
        RepoConfig repo = rtfsRepo(repoKey);
        if (remoteUrl != null && repo.getMembers().stream().noneMatch(member -> member.getUrl().equals(remoteUrl))) {
            throw new BadRequestException("%s is not a member of '%s'".formatted(remoteUrl, repoKey));
        }
        return new FederatedArtifactsStatusInfo(repoKey, remoteUrl, failedTasks(repoKey));
    }

    @Override
    public FederatedRepoStatusInfo getFederatedRepoStatus(String repoKey, long currentTime, boolean v2) {
        return new FederatedRepoStatusInfo(repoKey, getFederatedMirrorEventsStatus(repoKey, currentTime, v2),
                getFederatedArtifactsRepoStatus(repoKey));
    }

    @Override
    public FederatedMirrorEventsStatusInfo getFederatedMirrorEventsStatus(String repoKey, long currentTime, boolean isV2) {
        return new FederatedMirrorEventsStatusInfo(repoKey, state.lastEventBefore(repoKey, Long.MAX_VALUE),
                mirrors(monitoredRepo(repoKey)).map(m -> new MirrorStatus(m.member().getUrl(), m.member().getRepoKey(),
                        health(m).name(), m.queue().getCursor(), pending(m), lag(m, currentTime),
                        isV2 ? m.queue().getState().name() : null, isV2 ? m.queue().getVersion() : null)).toList());
    }

    @Override
    public FederatedArtifactsStatusInfo getFederatedArtifactsRepoStatus(String repoKey) {
        return new FederatedArtifactsStatusInfo(monitoredRepo(repoKey).getKey(), null, failedTasks(repoKey));
    }

    private Stream<RepoConfig> federatedRepos() {
        return repositoryService.getRepoConfigs().stream().filter(repo -> RepoConfig.FEDERATED.equals(repo.getType()));
    }

    private Optional<RepoConfig> federated(String repoKey) {
        return federatedRepos().filter(repo -> repo.getKey().equals(repoKey)).findFirst();
    }

    private RepoConfig monitoredRepo(String repoKey) {
        return federated(repoKey).orElseThrow(() -> new NotFoundException("Repo key: %s is not federated".formatted(repoKey)));
    }

    private RepoConfig rtfsRepo(String repoKey) {
        return federated(repoKey).orElseThrow(() -> new BadRequestException("Repository '%s' is not federated".formatted(repoKey)));
    }

    private Stream<Mirror> mirrors(RepoConfig repo) {
        return repo.getMembers().stream().map(member -> new Mirror(repo, member, state.queue(repo.getKey(), member.getUrl(), member.getRepoKey())));
    }

    private long pending(Mirror mirror) {
        return state.remaining(mirror.queue(), Long.MAX_VALUE);
    }

    /**
     * @return how long the oldest event the mirror has not received waits, 0 when none
     */
    private long lag(Mirror mirror, long now) {
        return state.getEvents().stream().filter(e -> e.repoKey().equals(mirror.repo().getKey()) && e.id() > mirror.queue().getCursor())
                .mapToLong(e -> now - e.time()).max().orElse(0);
    }

    private long failedTasks(String repoKey) {
        return state.getTasks().stream().filter(task -> task.repoKey().equals(repoKey)).count();
    }

    private Health health(Mirror mirror) {
        return switch (mirror.queue().getState()) {
            case DEREGISTERED -> Health.DEREGISTERED;
            case STOPPED -> Health.STOPPED;
            case RUNNING -> !mirror.member().isEnabled() ? Health.DISABLED : pending(mirror) > 0 ? Health.LAGGING : Health.HEALTHY;
        };
    }

    private Health health(RepoConfig repo) {
        return Stream.concat(mirrors(repo).map(this::health), failedTasks(repo.getKey()) > 0 ? Stream.of(Health.BINARIES_FAILING) : Stream.empty())
                .max(Comparator.naturalOrder()).orElse(Health.NO_MEMBERS);
    }
}
