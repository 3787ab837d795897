/*
 * Answers whatever StorageService.getStorageSummary returns. The request carries no body, which is
 * why the request type is Void.
 */
package org.talleto.rest.services.storage;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.talleto.storage.StorageService;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Answers the last calculated storage summary.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class GetStorageSummaryService implements RestService<Void> {

    private final StorageService storageService;

    @Override
    public void execute(ArtifactoryRestRequest<Void> request, RestResponse response) {
        // Prototype scope gives each lookup a new instance, but the only state it holds is the
        // injected StorageService.
        response.iModel(storageService.getStorageSummary());
    }
}
