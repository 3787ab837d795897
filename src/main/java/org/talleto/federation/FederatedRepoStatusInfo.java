/*
 * Pairs a repository key with its mirror event status and binaries status.
 */
package org.talleto.federation;

public record FederatedRepoStatusInfo(String repoKey, FederatedMirrorEventsStatusInfo mirrors,
        FederatedArtifactsStatusInfo binaries) {
}
