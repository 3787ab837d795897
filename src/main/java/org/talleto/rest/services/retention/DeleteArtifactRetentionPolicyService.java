/*
 * Deletes the single retention policy named by the policyKey path parameter through the retention
 * addon and echoes the key in an info message.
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
public class DeleteArtifactRetentionPolicyService implements RestService<ArtifactRetentionPolicyBaseModel> {
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionPolicyBaseModel> request, RestResponse response) {
        String policyKey = request.getPathParamByKey("policyKey");
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // No status holder here; a failure can only surface as an exception, and then the success
        // message is never set.
        artifactRetentionAddon.deletePolicy(policyKey);
        response.info("Successfully delete retention policy " + policyKey);
    }
}
