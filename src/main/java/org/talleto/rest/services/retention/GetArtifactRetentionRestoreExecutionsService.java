/*
 * Answers the restore executions whose start time lies between the from and to query parameters,
 * with both bounds inclusive.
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
 * The restores started between the from and to query parameters.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GetArtifactRetentionRestoreExecutionsService implements RestService {

    private final AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // Restore runs carry no policy key, so there is no search filter here. A missing or empty
        // bound is open; a non-numeric one gives BadRequestException.
        response.iModel(artifactRetentionAddon.getRestoreExecutions(request.getQueryParamByKey("from"),
                request.getQueryParamByKey("to")));
    }
}
