package org.talleto.federation;

public record JpdFederationStatus(int federatedRepos, int mirrors, int laggingMirrors, int unavailableMirrors,
        int failedBinaryTasks, long lastEventId) {
}
