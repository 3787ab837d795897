/*
 * Lists package cleanup policies by calling the cleanup policy addon and mapping each returned
 * model to its DTO. Although the service is typed on the policy model, the request's model is
 * never read.
 */
package org.talleto.rest.services.cleanup;

import java.util.List;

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
 * Get all package cleanup policies
 */
@Component
@Scope("prototype")
public class GetAllCleanupPackagePolicyService implements RestService<PackageCleanupPolicy> {

    private final AddonsManager addonsManager;

    @Autowired
    public GetAllCleanupPackagePolicyService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest<PackageCleanupPolicy> request, RestResponse response) {
        // The addon is called with null as its only argument; nothing from the request is passed
        // through.
        List<PackageCleanupPolicy> policyModels = addonsManager.addonByType(CleanupPolicyAddon.class)
                .getPackagePolicies(null);
        // Each policy is mapped one by one with toDto into a new list, in the order the addon
        // returned them; an empty result gives an empty list in the response.
        response.iModel(policyModels.stream()
                .map(PackageCleanupPolicyDtoMapper::toDto)
                .toList());
    }
}
