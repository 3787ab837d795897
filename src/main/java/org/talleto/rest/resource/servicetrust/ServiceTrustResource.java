/*
 * Exposes pairing, unpairing, listing, revoking and exchanging of service trust tokens as JSON
 * HTTP endpoints under BASE_PATH. Every endpoint except exchange first resolves the use case path
 * through serviceTrustService.findUseCase and answers 404 with "Unknown use case" when none
 * matches. When one matches, a private helper calls the service and wraps the outcome in a
 * MessageResponse or DTO. Helper failures go through ErrorResponse.from, which logs them and picks
 * 400 or 500 by exception type. URLs handed to the service are built from the injected servlet
 * request.
 */
package org.talleto.rest.resource.servicetrust;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.access.TokenNotFoundException;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.talleto.servicetrust.ServiceTrustService;
import org.talleto.servicetrust.ServiceTrustToken;
import org.talleto.servicetrust.ServiceTrustUrls;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.ServiceTrustUseCaseData;
import org.talleto.util.HttpUtils;
import org.talleto.util.InternalStringUtils;
import org.jfrog.app.service.trust.dto.ExchangeTokenRequest;
import org.jfrog.app.service.trust.dto.ExchangeTokenResponse;
import org.jfrog.app.service.trust.dto.MessageResponse;
import org.jfrog.app.service.trust.error.ServiceTrustException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance for each lookup, each with its own
 * injected request field.
 */
@Component
@Path(ServiceTrustResource.BASE_PATH)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class ServiceTrustResource {

    private static final Logger log = LoggerFactory.getLogger(ServiceTrustResource.class);

    /**
     * Path segments appended either to BASE_PATH for routing or to the REST API URL when building
     * pairing and exchange URLs.
     */
    private static final String PAIRING = "pairing";
    private static final String REVOKE = "revoke";
    private static final String PAIRINGS = "pairings";
    private static final String EXCHANGE = "exchange";

    /**
     * Each %s is filled with the caught exception's message by ErrorResponse.from.
     */
    private static final String ERROR_CREATING_PAIRING_TOKEN_PATTERN = "Error creating pairing token. %s";
    private static final String ERROR_GETTING_PAIRING_TOKEN_LIST_PATTERN = "Error getting list of pairing tokens. %s";
    private static final String ERROR_TOKEN_PAIRING_PATTERN = "Error while token pairing. %s";
    private static final String ERROR_TOKEN_UNPAIRING_PATTERN = "Error while cancelling token pairing. %s";
    private static final String ERROR_REVOKING_TOKEN_PATTERN = "Error revoking token. %s";
    private static final String ERROR_TOKEN_EXCHANGE_PATTERN = "Error while token exchange. %s";
    private static final String UNKNOWN_USE_CASE = "Unknown use case";
    /**
     * Returned with status 200 so that revoking an already missing token still counts as success.
     */
    private static final String TOKEN_ALREADY_REVOKED_OR_NOT_FOUND = "Token already revoked or not found.";

    public static final String TRUST_WITH_SERVICE_WAS_ESTABLISHED_SUCCESSFULLY =
            "Trust with service %s was established successfully";
    public static final String TRUST_WITH_SERVICE_WAS_CANCELLED_SUCCESSFULLY =
            "Trust with service %s was canceled successfully";
    public static final String TOKEN_WAS_REVOKED_SUCCESSFULLY = "Token was successfully revoked";
    /**
     * The trailing slash lets segments be appended directly, giving paths such as
     * /v1/service_trust/pairing.
     */
    public static final String BASE_PATH = "/v1/service_trust/";

    @Autowired
    private ServiceTrustService serviceTrustService;

    @Autowired
    private CentralConfigService configService;

    /**
     * Per-request servlet data used to derive the base URL and the REST API URL.
     */
    @Context
    HttpServletRequest request;

    /**
     * The {usecase: .*} pattern lets the use case path contain slashes, so nested paths such as
     * federated-repo/x arrive whole.
     */
    @GET
    @AllowedPermissionScope("internal:mc:r")
    @RolesAllowed("admin")
    @Path(PAIRINGS + "/{usecase: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTokens(@PathParam("usecase") String useCasePath) {

        Optional<ServiceTrustUseCase> useCase = serviceTrustService.findUseCase(useCasePath);

        // The not-found response passed to orElse is built on every call, but it is only returned
        // when no use case matched.
        return useCase
                .map(u -> createTokenListResponse(useCasePath))
                .orElse(ErrorResponse.notFound());
    }

    /**
     * Issues a new pairing token for the use case, which the remote service later presents to the
     * pairing and exchange URLs embedded in it.
     */
    @POST
    @RolesAllowed("admin")
    @AllowedPermissionScope("internal:mc:x")
    @Path(PAIRING + "/{usecase: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createToken(@PathParam("usecase") String useCasePath) {

        Optional<ServiceTrustUseCase> useCase = serviceTrustService.findUseCase(useCasePath);

        return useCase
                .map(u -> createTokenResponse(useCasePath, u))
                .orElse(ErrorResponse.notFound());
    }

    /**
     * Needs a JSON body with base_url naming the paired instance; if the force query parameter is
     * absent it defaults to false.
     */
    @DELETE
    @RolesAllowed("admin")
    @AllowedPermissionScope("internal:mc:x")
    @Path(PAIRING + "/{usecase: .*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response unregisterToken(
            @PathParam("usecase") String useCasePath,
            BaseUrlModel baseUrlModel,
            @QueryParam("force") boolean force) {

        Optional<ServiceTrustUseCase> useCase = serviceTrustService.findUseCase(useCasePath);

        return useCase
                .map(u -> unpairTokenResponse(u, useCasePath, baseUrlModel, force))
                .orElse(ErrorResponse.notFound());
    }

    /**
     * Revokes the token for the use case; unlike the other use-case endpoints it declares no
     * permission scope.
     */
    @DELETE
    @RolesAllowed("admin")
    @Path(REVOKE + "/{usecase: .*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response revokeToken(@PathParam("usecase") String useCasePath) {

        Optional<ServiceTrustUseCase> useCase = serviceTrustService.findUseCase(useCasePath);

        return useCase
                .map(u -> revokeTokenResponse(useCasePath))
                .orElse(ErrorResponse.notFound());
    }

    /**
     * The token is read from the body inside the lambda, so it is only accessed once the use case
     * has been found.
     */
    @PUT
    @RolesAllowed("admin")
    @AllowedPermissionScope("internal:mc:x")
    @Path(PAIRING + "/{usecase: .*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response registerToken(@PathParam("usecase") String useCasePath,
                                  PairingToken body) {

        Optional<ServiceTrustUseCase> useCase = serviceTrustService.findUseCase(useCasePath);

        return useCase
                .map(u -> pairingTokenResponse(u, body.getPairingToken()))
                .orElse(ErrorResponse.notFound());
    }

    /**
     * Needs no use case lookup, since the exchange request itself identifies what the service
     * resolves.
     */
    @POST
    @Path(EXCHANGE)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response exchangeToken(ExchangeTokenRequest exchangeTokenRequest) {
        try {
            // Any failure is mapped by ErrorResponse.from, so ServiceTrustException yields 400 and
            // other exceptions yield 500.
            ExchangeTokenResponse response = serviceTrustService.exchangePairingToken(exchangeTokenRequest);
            return Response.ok(response).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_TOKEN_EXCHANGE_PATTERN, e);
        }
    }

    @VisibleForTesting
    void setServiceTrustService(ServiceTrustService serviceTrustService) {
        this.serviceTrustService = serviceTrustService;
    }

    @VisibleForTesting
    String getRestApiUrl() {
        return RestUtils.getRestApiUrl(request) + BASE_PATH;
    }

    @VisibleForTesting
    String getBaseUrl() {
        return HttpUtils.getPlatformServletContextUrl(request);
    }

    @VisibleForTesting
    Response createTokenResponse(String useCasePath, ServiceTrustUseCase serviceTrustUseCase) {
        try {
            String baseUrl = getBaseUrl();
            // Federated repository use cases advertise the configured federated base URL instead
            // of the servlet one.
            if (useCasePath.contains("federated-repo/")) {
                baseUrl = resolveFederatedBaseUrl(baseUrl);
            }
            String restApiUrl = getRestApiUrl();
            String pairingUrl = restApiUrl + PAIRING;
            String exchangeUrl = restApiUrl + EXCHANGE;

            String token = serviceTrustService.getPairingToken(
                    new ServiceTrustUseCaseData(useCasePath, serviceTrustUseCase.getTrust(), serviceTrustUseCase),
                    new ServiceTrustUrls(baseUrl, pairingUrl, exchangeUrl));
            PairingToken response = new PairingToken(token);
            return Response.ok().entity(response).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_CREATING_PAIRING_TOKEN_PATTERN, e);
        }
    }

    /**
     * A blank configured value leaves the servlet base URL in place.
     */
    private String resolveFederatedBaseUrl(String baseUrl) {
        String fedBaseUrl = getFederatedRepoUrlBase();
        if (StringUtils.isNotBlank(fedBaseUrl)) {
            // A configured value ending in the fixed suffix loses only its final occurrence; any
            // other value is used unchanged.
            baseUrl = fedBaseUrl.endsWith("/artifactory") ?
                    InternalStringUtils.replaceLast(fedBaseUrl, "/artifactory", "") : fedBaseUrl;
        }
        return baseUrl;
    }

    @VisibleForTesting
    String getFederatedRepoUrlBase() {
        return configService.getDescriptor().getFederatedRepoUrlBaseOrDefault();
    }

    /**
     * Lists the instances paired for the use case as a JSON array of {"base_url": ...} objects; an
     * empty token collection yields [].
     */
    private Response createTokenListResponse(String useCasePath) {
        try {
            String baseUrl = getBaseUrl();
            Collection<ServiceTrustToken> tokens = serviceTrustService.getPairingTokenList(useCasePath, baseUrl);
            List<BaseUrlModel> pairedInstances = tokens.stream()
                    .map(ServiceTrustToken::baseUrl)
                    .map(BaseUrlModel::new)
                    .toList();
            return Response.ok().entity(pairedInstances).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_GETTING_PAIRING_TOKEN_LIST_PATTERN, e);
        }
    }

    /**
     * On success, answers with a message naming the use case, taken from getName rather than from
     * the path.
     */
    private Response pairingTokenResponse(ServiceTrustUseCase serviceTrustUseCase, String token) {
        try {
            serviceTrustService.pairToken(serviceTrustUseCase, token);
            String message = String.format(TRUST_WITH_SERVICE_WAS_ESTABLISHED_SUCCESSFULLY,
                    serviceTrustUseCase.getName());
            return Response.ok(new MessageResponse(message)).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_TOKEN_PAIRING_PATTERN, e);
        }
    }

    private Response unpairTokenResponse(ServiceTrustUseCase serviceTrustUseCase, String useCasePath,
                                         BaseUrlModel baseUrlModel, boolean force) {
        try {
            // Runs inside the try block, so a missing body or base_url becomes a 400 through
            // ServiceTrustException.
            assertBaseUrlProvided(baseUrlModel);
            serviceTrustService.unpairToken(serviceTrustUseCase, useCasePath, baseUrlModel.getBaseUrl(), force);
            String message = String.format(TRUST_WITH_SERVICE_WAS_CANCELLED_SUCCESSFULLY,
                    serviceTrustUseCase.getName());
            return Response.ok(new MessageResponse(message)).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_TOKEN_UNPAIRING_PATTERN, e);
        }
    }

    private void assertBaseUrlProvided(BaseUrlModel baseUrlModel) {
        if (baseUrlModel == null || baseUrlModel.getBaseUrl() == null) {
            throw new ServiceTrustException("Base url is not provided");
        }
    }

    /**
     * Revocation works on the use case path alone, with no base URL.
     */
    private Response revokeTokenResponse(String useCasePath) {
        try {
            serviceTrustService.revokeToken(useCasePath);
            return Response.ok(new MessageResponse(TOKEN_WAS_REVOKED_SUCCESSFULLY)).build();
        } catch (TokenNotFoundException e) {
            return Response.ok(new MessageResponse(TOKEN_ALREADY_REVOKED_OR_NOT_FOUND)).build();
        } catch (Exception e) {
            return ErrorResponse.from(ERROR_REVOKING_TOKEN_PATTERN, e);
        }
    }

    /**
     * Builds every error response of the resource so that messages, logging and status choice stay
     * uniform.
     */
    static class ErrorResponse {

        private static Response notFound() {
            return Response.status(Response.Status.NOT_FOUND).entity(new MessageResponse(UNKNOWN_USE_CASE)).build();
        }

        private static Response from(String pattern, Exception e) {
            // A null exception message is formatted as the text "null".
            String error = pattern.formatted(e.getMessage());
            log.error(error, e);
            MessageResponse messageResponse = new MessageResponse(error);
            // Errors signalled by the service or by illegal state map to 400, and all others to
            // 500. For example, a missing base URL gives 400 with "Error while cancelling token
            // pairing. Base url is not provided".
            if (e instanceof ServiceTrustException || e instanceof IllegalStateException) {
                return Response.status(Response.Status.BAD_REQUEST).entity(messageResponse).build();
            } else {
                return Response.serverError().entity(messageResponse).build();
            }
        }
    }
}
