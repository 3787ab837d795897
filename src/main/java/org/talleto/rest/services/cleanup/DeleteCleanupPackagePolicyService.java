/*
 * Deletes a package cleanup policy: the request's model is the policy key, which is passed
 * unchanged to the cleanup policy addon. On return, an info message naming the key is set, and no
 * model is added.
 */
package org.talleto.rest.services.cleanup;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cleanup.CleanupPolicyAddon;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Delete package cleanup policy
 */
@Component
@Scope("prototype")
public class DeleteCleanupPackagePolicyService implements RestService<String> {

    private final AddonsManager addonsManager;

    @Autowired
    public DeleteCleanupPackagePolicyService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest<String> request, RestResponse response) {
        String policyKey = request.getImodel();
        addonsManager.addonByType(CleanupPolicyAddon.class).deletePackagePolicy(policyKey);
        // Reached only if deletePackagePolicy returns normally; an exception from the addon skips
        // this message.
        response.info("Package Cleanup Policy " + policyKey + " was deleted successfully.");
    }
}
