/*
 * Fetches one retention policy by the policyKey path parameter and returns it as the response
 * model.
 */
package org.talleto.rest.services.retention;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionPolicyModel;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GetArtifactRetentionPolicyService implements RestService {
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        String policyKey = request.getPathParamByKey("policyKey");
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // The result goes straight to the response; no not-found check is made in this class.
        ArtifactRetentionPolicyModel policyModel = artifactRetentionAddon.getPolicy(policyKey);
        response.iModel(policyModel);
    }
}
