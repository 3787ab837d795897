package org.talleto.federation;

public record MirrorLagInfo(String localRepoKey, String remoteUrl, String remoteRepoKey, long lagInMs, long pendingEvents) {
}
