/*
 * Updates a retention policy from the request body through the retention addon and returns the
 * model the addon gives back.
 */
package org.talleto.rest.services.retention;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionPolicyBaseModel;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpdateArtifactRetentionPolicyService implements RestService<ArtifactRetentionPolicyBaseModel> {
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionPolicyBaseModel> request, RestResponse response) {
        ArtifactRetentionPolicyBaseModel policy = request.getImodel();
        // The key comes from the body, not a path parameter, unlike the get and delete services.
        String policyKey = policy.getKey();
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        ArtifactRetentionPolicyBaseModel policyRetrieved = artifactRetentionAddon.updatePolicy(policyKey, policy);
        // Returns the addon's model rather than echoing the request body.
        response.iModel(policyRetrieved);
    }
}
