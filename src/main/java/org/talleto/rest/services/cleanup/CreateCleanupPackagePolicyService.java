/*
 * Handles a create request: it maps the request DTO to a package cleanup policy, asks the cleanup
 * policy addon to add it under the DTO's project key, and returns the stored policy as a DTO with
 * status 201. The service is prototype-scoped, and its only state is the injected addons manager.
 */
package org.talleto.rest.services.cleanup;

import jakarta.servlet.http.HttpServletResponse;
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
 * Create package cleanup policy
 */
@Component
@Scope("prototype")
public class CreateCleanupPackagePolicyService implements RestService<PackageCleanupPolicyDto> {

    private final AddonsManager addonsManager;

    @Autowired
    public CreateCleanupPackagePolicyService(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void execute(ArtifactoryRestRequest<PackageCleanupPolicyDto> request, RestResponse response) {
        PackageCleanupPolicyDto dto = request.getImodel();
        // The project key is read from the DTO before mapping and passed to the addon as a
        // separate argument.
        String projectKey = dto.projectKey();
        PackageCleanupPolicy policyToCreate = PackageCleanupPolicyDtoMapper.fromDto(dto);
        PackageCleanupPolicy createdPolicy = addonsManager.addonByType(CleanupPolicyAddon.class)
                .addPackagePolicy(policyToCreate, projectKey);
        // The response holds the policy returned by the addon, not the input, so any values the
        // addon sets or changes are what the caller sees.
        response.iModel(PackageCleanupPolicyDtoMapper.toDto(createdPolicy));
        // Set explicitly to 201, since the response code is otherwise left at its default.
        response.responseCode(HttpServletResponse.SC_CREATED);
    }
}
