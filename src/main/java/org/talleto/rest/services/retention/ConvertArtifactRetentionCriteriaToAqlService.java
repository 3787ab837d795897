/*
 * Passes the candidate criteria from the request body to the addon and answers the AQL text it
 * builds, of the form items.find({...}).
 */
package org.talleto.rest.services.retention;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionCandidateCriteria;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;

/**
 * The AQL text of the candidate criteria in the body.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ConvertArtifactRetentionCriteriaToAqlService implements RestService<ArtifactRetentionCandidateCriteria> {

    private final AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionCandidateCriteria> request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // keepLastNVersions has no AQL form, so this query can return more items than a preview of
        // the same criteria, which drops the newest versions per folder.
        response.iModel(artifactRetentionAddon.convertToAql(request.getImodel()));
    }
}
