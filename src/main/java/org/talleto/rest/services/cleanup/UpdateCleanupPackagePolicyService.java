/*
 * Handles an update request: it maps the request DTO to a package cleanup policy, passes it to the
 * cleanup policy addon and returns the addon's result as a DTO. Unlike the create service, it
 * sends no separate project key and leaves the status code at its default.
 */
package org.talleto.rest.services.cleanup;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cleanup.CleanupPolicyAddon;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.talleto.rest.resource.cleanup.dto.PackageCleanupPolicyDto;
import org.talleto.rest.services.cleanup.mapper.PackageCleanupPolicyDtoMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Update package cleanup policy
 */
@Component
@Scope("prototype")
public class UpdateCleanupPackagePolicyService implements RestService<PackageCleanupPolicyDto> {

    private final AddonsManager addonsManager;

    @Autowired
    public UpdateCleanupPackagePolicyService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest<PackageCleanupPolicyDto> request, RestResponse response) {
        PackageCleanupPolicyDto dto = request.getImodel();
        // The whole DTO is mapped, so the policy sent to the addon is built from the request
        // alone.
        PackageCleanupPolicy policyToUpdate = PackageCleanupPolicyDtoMapper.fromDto(dto);
        PackageCleanupPolicy updatedPolicy = addonsManager.addonByType(CleanupPolicyAddon.class)
                .updatePackagePolicy(policyToUpdate);
        // The response holds the policy returned by the addon rather than the input, so it shows
        // the state after the update.
        response.iModel(PackageCleanupPolicyDtoMapper.toDto(updatedPolicy));
    }
}
