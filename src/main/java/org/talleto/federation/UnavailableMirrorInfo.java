package org.talleto.federation;

public record UnavailableMirrorInfo(String localRepoKey, String remoteUrl, String remoteRepoKey, String status) {
}
