/*
 * Asks the retention addon to mark the execution of the policy named by the policyKey path
 * parameter as stopped. The addon manager is looked up from the application context per call; an
 * error the addon records in the status holder becomes the response code and message, otherwise an
 * info message is returned.
 */
package org.talleto.rest.services.retention;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ArtifactRetentionStopPolicyService implements RestService {
    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        String policyKey = request.getPathParamByKey("policyKey");
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        artifactRetentionAddon.markPolicyExecutionAsStopped(policyKey, statusHolder);
        if (statusHolder.hasErrors()) {
            response.responseCode(statusHolder.getStatusCode()).error(statusHolder.getStatusMsg());
            // The return keeps the success message from being added after the error.
            return;
        }
        // No response code is set here, unlike the trigger service, which answers 202.
        response.info("Stop action was submitted successfully and will be processed in the background.");
    }
}
