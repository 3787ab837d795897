/*
 * Reads the policyKey path parameter, loads the stored policy with that key and answers the
 * addon's preview of it. A run of that policy starts from this same list.
 */
package org.talleto.rest.services.retention;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;

/**
 * The artifacts the stored policy named by the policyKey path parameter would archive now.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ArtifactRetentionPreviewByPolicyKeyService implements RestService {

    private final AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        String policyKey = request.getPathParamByKey("policyKey");
        // getPolicy throws NotFoundException for an unknown key, so preview runs only on a stored
        // policy. Nothing is moved or deleted here.
        response.iModel(artifactRetentionAddon.preview(artifactRetentionAddon.getPolicy(policyKey)));
    }
}
