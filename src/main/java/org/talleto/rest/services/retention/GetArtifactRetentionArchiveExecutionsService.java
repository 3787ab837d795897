/*
 * Answers the addon's archive executions, filtered by start time and by policy key, with all three
 * filters read from query parameters.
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
 * The archive runs started between the from and to query parameters whose policy key contains searchStr.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GetArtifactRetentionArchiveExecutionsService implements RestService {

    private final AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // A missing from or to leaves that side open, and a missing searchStr matches every key. A
        // from or to that is not a whole number of epoch milliseconds becomes a
        // BadRequestException.
        response.iModel(artifactRetentionAddon.getArchiveExecutions(request.getQueryParamByKey("from"),
                request.getQueryParamByKey("to"), request.getQueryParamByKey("searchStr")));
    }
}
