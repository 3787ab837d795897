package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public final class InternalRequestFactory {

    private InternalRequestFactory() {
    }

    /**
     * Stored files are always served from this server's file store, never redirected elsewhere.
     */
    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath path) {
        return new InternalArtifactoryRequest(path);
    }
}
