package org.talleto.addon.rest;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import com.jfrog.build.model.BuildDeleteNumberResult;

import org.talleto.rest.resource.artifact.legacy.DownloadResource;

/**
 * The REST operations on stored items.
 */
public interface RestAddon {

    /**
     * Downloads the file, or the folder as a zip archive, at {@code repoKey/path}.
     *
     * @param content {@code none}: no body; {@code progress}: a {@code .} for every {@code mark} bytes (1 MiB when
     *                0) and a closing count, as text
     */
    Response download(String path, DownloadResource.Content content, int mark, HttpServletResponse httpResponse);

    /**
     * Deletes the build-info of that run (started at {@code startedFormatted}, a build-info time) and, with
     * {@code deleteArtifacts}, first its stored artifacts that the caller may delete; the build-info stays when any
     * of them does. {@code dryRun} only reports. 404 when there is no such run.
     */
    BuildDeleteNumberResult deleteBuild(String repoKey, String buildName, String buildNumber, String startedFormatted,
            boolean dryRun, boolean deleteArtifacts, boolean skipTrashcan);
}
