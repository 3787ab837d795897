package org.talleto.api.request;

/**
 * Serves stored files. A failure is set on the response ({@link JerseyArtifactoryResponse#isError()}), not thrown.
 */
public interface DownloadService {

    void process(InternalArtifactoryRequest request, JerseyArtifactoryResponse response);
}
