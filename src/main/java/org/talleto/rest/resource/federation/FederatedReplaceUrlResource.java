/*
 * REST endpoints that rebind a federated base URL from an old value to a new one through
 * FederatedReplaceURLService. Both endpoints first check that any non-blank old and new URL uses
 * http or https, then call replaceUrlAndQueues. replaceUrl passes true and updateMemberUrl passes
 * false as its third argument. ConfigurationException, including one from validation, maps to 400,
 * and IllegalStateException also maps to 400. replaceUrl also catches every other exception as
 * 500, while updateMemberUrl lets other exceptions propagate.
 */
package org.talleto.rest.resource.federation;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.api.security.SecurityService;
import org.talleto.config.ConfigurationException;
import org.talleto.federation.FederatedReplaceURLService;
import org.talleto.model.ReplaceUrlConfig;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.talleto.util.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@Scope("prototype")
@Path("federation")
@RolesAllowed({"admin"})
public class FederatedReplaceUrlResource {
    private static final Logger log = LoggerFactory.getLogger(FederatedReplaceUrlResource.class);

    // Set through the autowired setters below, not the constructor, so these fields are null until
    // Spring injects them.
    private FederatedReplaceURLService federatedReplaceURLService;
    private SecurityService securityService;

    @Autowired
    public void setFederatedReplaceURLService(FederatedReplaceURLService federatedReplaceURLService) {
        this.federatedReplaceURLService = federatedReplaceURLService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @POST
    @Path("replaceUrl")
    @RolesAllowed({"admin"})
    @AllowedPermissionScope(PermissionScopes.INTERNAL_SCOPE_REPLACE_URL)
    public Response replaceUrl(@RequestBody ReplaceUrlConfig replaceURLConfig) {
        try {
            // Validation runs inside the try so an invalid URL reaches the ConfigurationException
            // handler and returns 400.
            validateUrls(replaceURLConfig);
            log.debug("Received request to replace base url from {} to {}",
                    replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl());
            // A caller that is not an admin runs the replacement as the system user
            if(!securityService.isAdmin()){
                log.debug("User is not admin, calling replaceUrlAndQueues as system user");
                // The callback returns null only because the call expects a value; the replacement
                // itself has no result to pass back.
                securityService.callAsSystem(() -> {
                    federatedReplaceURLService.replaceUrlAndQueues(replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), true);
                    return null;
                });
            }else {
                federatedReplaceURLService.replaceUrlAndQueues(replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), true);
            }
        } catch (ConfigurationException configurationException) {
            return handleConfigurationException(replaceURLConfig, configurationException);
        } catch (IllegalStateException illegalStateException) {
            return handleIllegalStateException(replaceURLConfig, illegalStateException);
        } catch (Exception e) {
            // The exception is passed last without a placeholder, so the logger records its stack
            // trace; the response, however, exposes e.getMessage() to the caller.
            log.error("Unexpected error when trying to replace URL from {} to {}",
                    replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).entity("Failed to replace URL: " + e.getMessage()).build();
        }
        return Response.status(Response.Status.OK).entity(getSuccessMessage(replaceURLConfig)).build();
    }

    @POST
    @Path("updateMemberUrl")
    @RolesAllowed({"admin"})
    public Response updateMemberUrl(@RequestBody ReplaceUrlConfig replaceURLConfig) {
        try {
            validateUrls(replaceURLConfig);
            log.debug("Received request to replace base url from {} to {}",
                    replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl());
            federatedReplaceURLService.replaceUrlAndQueues(replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), false);
        } catch (ConfigurationException configurationException) {
            return handleConfigurationException(replaceURLConfig, configurationException);
        } catch (IllegalStateException illegalStateException) {
            return handleIllegalStateException(replaceURLConfig, illegalStateException);
        }
        return Response.status(Response.Status.OK).entity(getSuccessMessage(replaceURLConfig)).build();
    }

    private void validateUrls(ReplaceUrlConfig replaceURLConfig) {
        // The new URL is checked before the old one, so when both are invalid the failure comes
        // from the new URL.
        validateUrl(replaceURLConfig.getNewBaseUrl());
        validateUrl(replaceURLConfig.getOldBaseUrl());
    }

    private static Response handleIllegalStateException(ReplaceUrlConfig replaceURLConfig, IllegalStateException illegalStateException) {
        // Only the exception message is logged, not its stack trace, and the response body is a
        // fixed text.
        log.error("Replace URL is unavailable for these URLs: old URL:{}, new URL: {}, e: {}",
                replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), illegalStateException.getMessage());
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Replace URL is unavailable for these URL").build();
    }

    private static Response handleConfigurationException(ReplaceUrlConfig replaceURLConfig, ConfigurationException configurationException) {
        log.error("Replace URL is unavailable for these URLs, Urls incorrect old URL: {}, new URL {}, e: {}",
                replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl(), configurationException.getMessage());
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Replace URL is unavailable for these URLs, Urls incorrect").build();
    }

    private String getSuccessMessage(ReplaceUrlConfig replaceURLConfig) {
        // Blank URLs pass validation, so a null old URL yields "Binding URL from URL null to new
        // ... finished."
        return String.format("Binding URL from URL %s to new %s finished.",
                replaceURLConfig.getOldBaseUrl(), replaceURLConfig.getNewBaseUrl());
    }

    // Throws on an invalid URL. A null or blank URL skips validation and is accepted.
    private void validateUrl(String urlBase) {
        if (!StringUtils.isBlank(urlBase)) {
            try {
                new UrlValidator(new String[]{"http", "https"}).validate(urlBase);
            } catch (UrlValidator.UrlValidationException ex) {
                log.warn("invalid base URL {}", urlBase);
                // Wrapping into ConfigurationException is what routes a bad URL to
                // handleConfigurationException in both endpoints.
                throw new ConfigurationException("Invalid federated repo URL base", ex);
            }
        }
    }
}
