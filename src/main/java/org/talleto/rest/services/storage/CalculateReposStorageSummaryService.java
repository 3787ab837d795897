/*
 * Handles a REST call by starting an asynchronous storage summary calculation and answering at
 * once with HTTP 202 Accepted and an info message, so the response carries no summary data.
 */
package org.talleto.rest.services.storage;

import jakarta.servlet.http.HttpServletResponse;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.talleto.storage.StorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope makes the container create a fresh instance each time this bean is looked up.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class CalculateReposStorageSummaryService implements RestService {

    @Autowired
    private StorageService storageService;

    @Override
    public void execute(ArtifactoryRestRequest request, RestResponse response) {
        storageService.calculateStorageSummaryAsync();
        response.responseCode(HttpServletResponse.SC_ACCEPTED).info(
                "Calculating storage summary scheduled to run successfully");
    }
}
