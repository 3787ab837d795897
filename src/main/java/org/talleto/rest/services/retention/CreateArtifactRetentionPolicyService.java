/*
 * Creates a retention policy from the request body through the retention addon and records a
 * cold-storage feature-adoption event for each attempt. On success it reports the key of the model
 * the addon returns and answers 201. On any exception it records the attempt as failed and
 * rethrows, so the caller still sees the original failure.
 */
package org.talleto.rest.services.retention;

import jakarta.servlet.http.HttpServletResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionPolicyBaseModel;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.metrics.framework.adoption.coldstorage.ColdStorageLabels;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CreateArtifactRetentionPolicyService implements RestService<ArtifactRetentionPolicyBaseModel> {
    private final AddonsManager addonsManager;
    private final FeatureAdoptionService faService;

    @Autowired
    public CreateArtifactRetentionPolicyService(AddonsManager addonsManager, FeatureAdoptionService faService) {
        this.addonsManager = addonsManager;
        this.faService = faService;
    }

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionPolicyBaseModel> request, RestResponse response) {
        try {
            ArtifactRetentionPolicyBaseModel policy = request.getImodel();
            // The key is read from the body itself; a null body fails here, inside the try, and is
            // tracked as a failed creation.
            String policyKey = policy.getKey();
            ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
            ArtifactRetentionPolicyBaseModel policyRetrieved = artifactRetentionAddon.addPolicy(policyKey, policy);
            // Uses the key of the model the addon returns, not the submitted key.
            response.info("Successfully added retention policy " + policyRetrieved.getKey());
            // Tracked inside the try: if this call throws, the catch records a second, failed
            // event and rethrows.
            faService.trackAdoption(FeatureAdoptionFeature.COLD_STORAGE, FeatureAdoptionAction.CREATED, true,
                    ColdStorageLabels.ARCHIVING_POLICY_UI_ADMIN);
            response.responseCode(HttpServletResponse.SC_CREATED);
        } catch (Exception e) {
            faService.trackAdoption(FeatureAdoptionFeature.COLD_STORAGE, FeatureAdoptionAction.CREATED, false,
                    ColdStorageLabels.ARCHIVING_POLICY_UI_ADMIN);
            // Rethrowing compiles without a throws clause because of precise rethrow: the try body
            // throws no checked exceptions.
            throw e;
        }
    }
}
