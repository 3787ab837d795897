/*
 * Starts execution of the retention policy named by the policyKey path parameter through the
 * retention addon. It follows the same status-holder pattern as the stop service: a recorded error
 * replaces the success path with the holder's code and message.
 */
package org.talleto.rest.services.retention;

import jakarta.servlet.http.HttpServletResponse;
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
public class ArtifactRetentionTriggerPolicyService implements RestService {
    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        // Read from the path and passed to the addon without checks here.
        String policyKey = request.getPathParamByKey("policyKey");
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        artifactRetentionAddon.triggerPolicy(policyKey, statusHolder);
        if (statusHolder.hasErrors()) {
            response.responseCode(statusHolder.getStatusCode()).error(statusHolder.getStatusMsg());
            return;
        }
        // Unlike the stop service, the message goes into the response model rather than info, and
        // 202 reflects that execution starts in the background after the call returns.
        response.iModel("Execution was submitted successfully and will start in the background.")
                .responseCode(HttpServletResponse.SC_ACCEPTED);
    }
}
