/*
 * Tests the service-trust pairing API with the server pairing with itself, so base() is both the
 * remote side and the local side. An admin requests a pairing token for a use case. The token is
 * Base64url-encoded JSON naming this server's URLs. It can be exchanged without credentials for an
 * access token scoped to that use case, or registered back under the same use case to establish
 * trust. The trust can then be revoked, or unpaired through the grid-topology use case. The
 * helpers wrap the pairing, register and unpair endpoints so that each test reads as a sequence of
 * those calls.
 */
package org.talleto.rest.resource.servicetrust;

import java.net.http.HttpResponse;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.rest.AbstractServerTest;
import org.talleto.servicetrust.ServiceTrustService;
import org.talleto.servicetrust.ServiceTrustToken;

import static org.assertj.core.api.Assertions.assertThat;

class ServiceTrustTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";

    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private ServiceTrustService serviceTrustService;
    @Autowired
    private CentralConfigService configService;

    /**
     * Root URL of the running test server, built from the port field inherited from the base test
     * class. The decoded token URLs and the pairing list are compared against it.
     */
    private String base() {
        return "http://localhost:" + port;
    }

    /**
     * Requests a fresh pairing token as admin and returns the pairing_token field of the JSON
     * answer.
     */
    private String pairingToken(String useCase) {
        return json(call("POST", "v1/service_trust/pairing/" + useCase, ADMIN, null), 200).get("pairing_token").asText();
    }

    private HttpResponse<String> register(String useCase, String pairingToken) {
        return call("PUT", "v1/service_trust/pairing/" + useCase, ADMIN, "{\"pairing_token\":\"" + pairingToken + "\"}");
    }

    /**
     * Unpairing always targets the grid-topology/change use case. The query lets a caller append
     * force=true.
     */
    private HttpResponse<String> unpair(String query, String body) {
        return call("DELETE", "v1/service_trust/pairing/grid-topology/change" + query, ADMIN, body);
    }

    @ParameterizedTest
    @CsvSource({"mc,", "federated-repo/rtfs,http://fed.test"})
    void pairingTokenNamesThisSidesUrls(String useCase, String federatedBase) throws Exception {
        MutableCentralConfigDescriptor config = configService.getMutableDescriptor();
        // The federated base is changed and then put back in the finally block, so later tests see
        // no federated base.
        config.setFederatedRepoUrlBase("http://fed.test/artifactory");
        configService.saveEditedDescriptorAndReload(config);
        try {
            // Pairing tokens use the URL-safe Base64 alphabet, so the URL decoder is needed; the
            // decoded JSON holds a urls object.
            JsonNode urls = mapper.readTree(Base64.getUrlDecoder().decode(pairingToken(useCase))).get("urls");
            assertThat(urls.get("baseUrl").asText()).isEqualTo(federatedBase == null ? base() : federatedBase);
            // The pairing and exchange URLs point at this server in both rows, whatever federated
            // base is configured.
            assertThat(urls.get("pairingUrl").asText()).isEqualTo(base() + "/artifactory/api/v1/service_trust/pairing");
            assertThat(urls.get("exchangeUrl").asText()).isEqualTo(base() + "/artifactory/api/v1/service_trust/exchange");
        } finally {
            config.setFederatedRepoUrlBase(null);
            configService.saveEditedDescriptorAndReload(config);
        }
    }

    @ParameterizedTest
    @CsvSource({"POST,pairing", "PUT,pairing", "GET,pairings", "DELETE,revoke"})
    void unknownUseCaseIs404(String method, String path) {
        // PUT is sent an empty JSON object and the other methods no body. Each method answers 404
        // for an unknown use case.
        HttpResponse<String> response = call(method, "v1/service_trust/" + path + "/nope", ADMIN, method.equals("PUT") ? "{}" : null);
        assertThat(response.statusCode()).isEqualTo(404);
        assertThat(response.body()).contains("Unknown use case");
    }

    @Test
    void exchangeGivesSingleUseTokensWithTheUseCaseScopes() throws Exception {
        String pairingToken = pairingToken("mc");
        String body = "{\"pairing_token\":\"" + pairingToken + "\"}";
        // The exchange is called with no credentials; the pairing token in the body is what
        // authorises it.
        String accessToken = json(call("POST", "v1/service_trust/exchange", null, body), 200).get("access_token").asText();
        assertThat(get("v1/service_trust/pairings/mc", "bearer:" + accessToken).statusCode()).isEqualTo(200);
        // The same pairing token is refused the second time, and so is a string that is not a
        // token, both with 400.
        assertThat(call("POST", "v1/service_trust/exchange", null, body).statusCode()).isEqualTo(400);
        assertThat(call("POST", "v1/service_trust/exchange", null, "{\"pairing_token\":\"x\"}").statusCode()).isEqualTo(400);

        String otherUseCase = "{\"pairing_token\":\"" + pairingToken("federated-repo/rtfs") + "\"}";
        String otherToken = mapper.readTree(call("POST", "v1/service_trust/exchange", null, otherUseCase).body()).get("access_token").asText();
        // A token exchanged for another use case passes sign-in but is refused with 403 on the mc
        // pairings, because its scope does not cover mc.
        assertThat(get("v1/service_trust/pairings/mc", "bearer:" + otherToken).statusCode()).isEqualTo(403);
    }

    @Test
    void fullPairingWithItselfEndsInScopedCallUntilRevoked() throws Exception {
        String pairingToken = pairingToken("mc");
        HttpResponse<String> registered = register("mc", pairingToken);
        assertThat(registered.statusCode()).isEqualTo(200);
        assertThat(registered.body()).contains("Trust with service Manager was established successfully");
        // Registering the same token again, registering a malformed token, or registering an mc
        // token under another use case each gives 400.
        assertThat(register("mc", pairingToken).statusCode()).isEqualTo(400);
        assertThat(register("mc", "garbage").statusCode()).isEqualTo(400);
        assertThat(register("grid-topology/change", pairingToken("mc")).statusCode()).isEqualTo(400);

        // The access token created by the registration is read straight from the service, picking
        // the pairing whose base URL is this server.
        String accessToken = serviceTrustService.getPairingTokenList("mc", base()).stream()
                .filter(pairing -> pairing.baseUrl().equals(base())).findFirst().map(ServiceTrustToken::token).orElseThrow();
        HttpResponse<String> pairings = get("v1/service_trust/pairings/mc", "bearer:" + accessToken);
        assertThat(pairings.statusCode()).isEqualTo(200);
        // The listing exposes only the base URL of each pairing.
        assertThat(pairings.body()).isEqualTo("[{\"base_url\":\"" + base() + "\"}]");

        assertThat(call("DELETE", "v1/service_trust/revoke/mc", ADMIN, null).body()).contains("Token was successfully revoked");
        // After revocation the token fails sign-in with 401, and a second revoke reports that
        // nothing was found.
        assertThat(get("v1/service_trust/pairings/mc", "bearer:" + accessToken).statusCode()).isEqualTo(401);
        assertThat(call("DELETE", "v1/service_trust/revoke/mc", ADMIN, null).body()).contains("Token already revoked or not found.");
    }

    @Test
    void unpairRemovesThePairing() throws Exception {
        assertThat(register("grid-topology/change", pairingToken("grid-topology/change")).statusCode()).isEqualTo(200);
        String baseUrl = "{\"base_url\":\"" + base() + "\"}";
        // A body without base_url is refused with 400.
        assertThat(unpair("", "{}").statusCode()).isEqualTo(400);
        HttpResponse<String> unpaired = unpair("", baseUrl);
        assertThat(unpaired.statusCode()).isEqualTo(200);
        assertThat(unpaired.body()).contains("Trust with service Grid topology was canceled successfully");
        assertThat(get("v1/service_trust/pairings/grid-topology/change", ADMIN).body()).isEqualTo("[]");
        // A second unpair of the pairing just removed gives 400, while force=true gives 200 for
        // the same request.
        assertThat(unpair("", baseUrl).statusCode()).isEqualTo(400);
        assertThat(unpair("?force=true", baseUrl).statusCode()).isEqualTo(200);
    }
}
