/*
 * Fetches one package cleanup policy: the request's model is the policy key, which the cleanup
 * policy addon resolves to a model. The model is then mapped to its DTO for the response. The
 * status code is left at its default.
 */
package org.talleto.rest.services.cleanup;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cleanup.CleanupPolicyAddon;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.talleto.rest.services.cleanup.mapper.PackageCleanupPolicyDtoMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Get cleanup package policy by key
 */
@Component
@Scope("prototype")
public class GetCleanupPackagePolicyService implements RestService<String> {

    private final AddonsManager addonsManager;

    @Autowired
    public GetCleanupPackagePolicyService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest<String> request, RestResponse response) {
        String policyKey = request.getImodel();
        PackageCleanupPolicy policy = addonsManager.addonByType(CleanupPolicyAddon.class)
                .getPackagePolicy(policyKey);
        // The addon's result goes straight to toDto, with no null check before mapping.
        response.iModel(PackageCleanupPolicyDtoMapper.toDto(policy));
    }
}
