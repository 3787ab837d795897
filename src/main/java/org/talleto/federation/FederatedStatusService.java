package org.talleto.federation;

import java.util.List;

import org.talleto.repo.ConnectionStatesRtfsResponse;
import org.talleto.repo.StateListRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse;

/**
 * Monitoring of the federated repositories: the legacy status from the event table, and the state RTFS keeps. A key
 * that is not federated is a {@link org.talleto.rest.exception.NotFoundException} for the legacy status and a
 * {@link org.talleto.rest.exception.BadRequestException} for the RTFS state.
 */
public interface FederatedStatusService {

    /**
     * @return the mirrors with pending events, the oldest at least the threshold old
     */
    List<MirrorLagInfo> getMirrorsLagWithThreshold(Long thresholdTimeInMs);

    /**
     * @return the mirrors disabled, stopped or deregistered
     */
    List<UnavailableMirrorInfo> getUnavailableMirrorsByTypeAndDifferentProvidedStatus();

    JpdFederationStatus getCurrentJpdFederationStatus();

    /**
     * @param statuses federation states to list, all when null
     */
    StateListRtfsResponse getFederationStateList(List<String> statuses);

    StateSummaryRtfsResponse getFederationSummary();

    ConnectionStatesRtfsResponse getConnectionStates(String repoKey);

    /**
     * @param remoteUrl a member's URL, or null
     */
    FederatedArtifactsStatusInfo getRepoBinariesState(String repoKey, String remoteUrl);

    FederatedRepoStatusInfo getFederatedRepoStatus(String repoKey, long currentTime, boolean v2);

    FederatedMirrorEventsStatusInfo getFederatedMirrorEventsStatus(String repoKey, long currentTime, boolean isV2);

    FederatedArtifactsStatusInfo getFederatedArtifactsRepoStatus(String repoKey);
}
