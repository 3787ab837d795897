/*
 * Runs a query string from the request body against the cold instance through the retention addon
 * and streams the result back. execute resolves the addon manager from the application context on
 * each call, gives the addon the query and a status holder, and wraps the returned result as a
 * streaming body. Failures map to HTTP codes: holder errors keep the holder's code, AqlException
 * and ArtifactRetentionWrongInstanceException become 400, and anything else becomes 500.
 */
package org.talleto.rest.services.retention;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.StreamingOutput;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlException;
import org.talleto.aql.result.AqlRestResult;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.talleto.rest.util.ResponseUtils;
import org.talleto.retention.exceptions.ArtifactRetentionWrongInstanceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ArtifactRetentionSearchService implements RestService<String> {

    private static final Logger log = LoggerFactory.getLogger(ArtifactRetentionSearchService.class);

    @Override
    public void execute(ArtifactoryRestRequest<String> searchRequest, RestResponse response) {

        try {
            BasicStatusHolder statusHolder = new BasicStatusHolder();
            AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
            ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
            // The body model is the raw query string, handed to the addon unchanged.
            AqlRestResult restResult = artifactRetentionAddon.searchOnColdInstance(searchRequest.getImodel(), statusHolder);

            // Checked before converting, so a reported error never produces a body from
            // restResult.
            if (statusHolder.hasErrors()) {
                response.responseCode(statusHolder.getStatusCode()).error(statusHolder.getStatusMsg());
                return;
            }

            // Wrapped as StreamingOutput, so the result is written when the response is sent
            // rather than buffered here.
            StreamingOutput stream = ResponseUtils.aqlRestResultToStreamingOutput(restResult);
            response.iModel(stream);
        } catch (AqlException e) {
            // These specific catches must precede the catch of Exception; Java rejects a subclass
            // catch placed after its superclass.
            handleAqlSearchException(searchRequest.getImodel(), e, response);
        } catch (ArtifactRetentionWrongInstanceException e) {
            response.error(e.getMessage())
                    .responseCode(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            // Only the status is set for the client; the exception detail goes to the log.
            log.error("Failed to invoke search on Cold Artifact Storage instance. Caught exception: ", e);
            response.responseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Logs the query and message at error level and the full stack trace only at debug level, then
     * answers 400. With a cause, its message is appended after a newline: message "bad field" with
     * cause "x" gives "bad field\ncause: x".
     */
    private void handleAqlSearchException(String aqlStr, AqlException e, RestResponse response) {
        log.error("Failed to execute query: {}: {}", aqlStr, e.getMessage());
        log.debug("Failed to execute query: {}: ", aqlStr, e);
        if (e.getCause() == null) {
            response.error(e.getMessage()).responseCode(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            response.error(e.getMessage() + "\ncause: " + e.getCause().getMessage()).responseCode(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
