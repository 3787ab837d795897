/*
 * Returns the retention addon's list of namespaced archive repository names as the response model.
 */
package org.talleto.rest.services.retention;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GetArtifactRetentionArchiveRepositoriesService implements RestService {
    private final AddonsManager addonsManager;

    public GetArtifactRetentionArchiveRepositoriesService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // Passed through as returned, with no filtering or sorting here.
        List<String> archiveRepos = artifactRetentionAddon.getNamespacedArchiveRepositories();
        response.iModel(archiveRepos);
    }
}
