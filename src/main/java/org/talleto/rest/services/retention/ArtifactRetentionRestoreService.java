/*
 * Handles a REST call that asks the retention addon to start a restore described by the request
 * body. execute looks the addon up through the injected addon manager and passes it the request
 * model together with a new status holder. It then turns the holder's outcome into the response:
 * the holder's own code and message on error, otherwise an info message with 202.
 */
package org.talleto.rest.services.retention;

import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.retention.ArtifactRetentionRestoreRequest;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped REST service that starts a restore through the retention addon and answers 202
 * Accepted once that call returns, or the error the addon reports.
 */
@Component
@Scope("prototype")
public class ArtifactRetentionRestoreService implements RestService<ArtifactRetentionRestoreRequest> {

    private static final Logger log = LoggerFactory.getLogger(ArtifactRetentionRestoreService.class);

    /**
     * Field-injected by Spring, so instances must come from the container; an instance built with
     * new has a null manager.
     */
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<ArtifactRetentionRestoreRequest> request,
            RestResponse response) {
        ArtifactRetentionRestoreRequest restoreRequest = request.getImodel();
        try {
            // A fresh holder per call, so no error from an earlier request can leak into this one.
            BasicStatusHolder statusHolder = new BasicStatusHolder();
            // Only IOException is caught here; any other exception thrown by the addon propagates
            // out of execute unchanged.
            ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
            artifactRetentionAddon.restore(restoreRequest, statusHolder);
            // Checked right after the addon returns; a recorded error decides the HTTP code, and
            // the early return keeps the 202 below from overwriting it.
            if (statusHolder.hasErrors()) {
                response.responseCode(statusHolder.getStatusCode()).error(statusHolder.getStatusMsg());
                return;
            }
            response.info("Restore process was initialized successfully.");
            // 202 matches the message: the restore has been initialized, not completed, when this
            // returns.
            response.responseCode(HttpServletResponse.SC_ACCEPTED);
        } catch (IOException e) {
            log.error("Failed to restore, caught exception: ", e);
            // No response code is set on this path, unlike the status-holder error path above.
            response.error("Failed to restore - " + e.getMessage());
        }
    }
}
