/*
 * Answers the candidates that the policy in the request body selects, found by walking the local
 * repositories now. The body is never written to the config, and no file is moved.
 */
package org.talleto.rest.services.retention;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionPolicyBaseModel;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;

/**
 * The artifacts the policy in the body would archive now; nothing is stored.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PreviewArtifactRetentionPolicyService implements RestService<ArtifactRetentionPolicyBaseModel> {

    private final AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionPolicyBaseModel> request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // The body must carry search criteria, because preview reads their repos at once. An empty
        // repos list yields an empty answer.
        response.iModel(artifactRetentionAddon.preview(request.getImodel()));
    }
}
