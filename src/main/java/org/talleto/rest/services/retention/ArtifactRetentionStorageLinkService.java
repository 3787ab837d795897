/*
 * Returns the archive storage link reported by the retention addon as the response model, reading
 * nothing from the request.
 */
package org.talleto.rest.services.retention;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ArtifactRetentionStorageLinkService implements RestService {
    /**
     * Field-injected by Spring; execute relies on the container having set it.
     */
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // No status holder is used, so the addon's value is set as the model unchanged.
        response.iModel(artifactRetentionAddon.getArchiveStorageLink());
    }
}
