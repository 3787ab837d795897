/*
 * Lists all retention policies from the retention addon as the response model. It records a
 * successful cold-storage adoption visit to the policy list page.
 */
package org.talleto.rest.services.retention;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionPolicyModel;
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
public class GetAllArtifactRetentionPolicyService implements RestService {
    @Autowired
    private AddonsManager addonsManager;
    @Autowired
    private FeatureAdoptionService faService;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        List<ArtifactRetentionPolicyModel> policyModels = artifactRetentionAddon.getPolicies();
        response.iModel(policyModels);
        // Tracked after the model is set and always with success true; if getPolicies throws, no
        // visit is recorded.
        faService.trackAdoption(FeatureAdoptionFeature.COLD_STORAGE, FeatureAdoptionAction.VISITED, true,
                ColdStorageLabels.ARCHIVING_POLICY_LIST_PAGE_UI_ADMIN);
    }
}
