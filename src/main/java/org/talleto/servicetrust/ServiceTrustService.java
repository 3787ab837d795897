/*
 * Runs both sides of pairing. On the creating side, getPairingToken encodes the use case, URLs and
 * a random secret and remembers the token. exchangePairingToken consumes that token once, mints an
 * access token with the use case's scopes, and records it under the use case path so revokeToken
 * can revoke every token issued for that path. On the registering side, pairToken decodes a token,
 * posts it to the exchange URL it names, and stores the returned access token as the pairing for
 * that use case and base URL. unpairToken drops that pairing.
 */
package org.talleto.servicetrust;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpStatus;
import org.jfrog.access.client.AccessClient;
import org.jfrog.app.service.trust.dto.ExchangeTokenRequest;
import org.jfrog.app.service.trust.dto.ExchangeTokenResponse;
import org.jfrog.app.service.trust.error.ServiceTrustException;
import org.springframework.stereotype.Service;
import org.talleto.api.security.access.TokenNotFoundException;
import org.talleto.http.OutboundHttpClient;
import org.talleto.security.access.AccessService;

/**
 * Pairs two instances for a use case. The creating side issues a single-use pairing token (Base64 of a JSON naming
 * its use case, URLs and a secret); the registering side exchanges it at the creating side's exchange URL for an
 * access token with the use case's scopes, and keeps it as a pairing. All of it is kept in memory, like the access
 * tokens it mints.
 */
@Service
@RequiredArgsConstructor
public class ServiceTrustService {

    private final AccessService accessService;
    private final ObjectMapper mapper;
    private final OutboundHttpClient httpClient;
    /**
     * Issued and not yet exchanged, keyed by the encoded token. An entry leaves on its first
     * exchange.
     */
    private final Map<String, ServiceTrustUseCaseData> pairingTokens = new ConcurrentHashMap<>();
    /**
     * Access tokens minted by exchanges, grouped by use case path.
     */
    private final Map<String, Set<String>> issuedTokens = new ConcurrentHashMap<>();
    /**
     * Pairings on the registering side. pairToken keeps at most one per use case path and base URL
     * by removing the older match before adding.
     */
    private final List<ServiceTrustToken> pairings = new CopyOnWriteArrayList<>();

    public Optional<ServiceTrustUseCase> findUseCase(String useCasePath) {
        return Arrays.stream(ServiceTrustUseCase.values()).filter(useCase -> useCase.getPath().equals(useCasePath)).findFirst();
    }

    public String getPairingToken(ServiceTrustUseCaseData data, ServiceTrustUrls urls) throws IOException {
        // The random UUID makes each token distinct, even for the same use case and URLs, so each
        // call yields a separately exchangeable token.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(mapper.writeValueAsBytes(
                new PairingTokenContent(data.useCasePath(), urls, UUID.randomUUID().toString())));
        pairingTokens.put(token, data);
        return token;
    }

    public Collection<ServiceTrustToken> getPairingTokenList(String useCasePath, String baseUrl) {
        return pairings.stream().filter(pairing -> pairing.useCasePath().equals(useCasePath)).toList();
    }

    public void pairToken(ServiceTrustUseCase useCase, String pairingToken) throws IOException, InterruptedException {
        PairingTokenContent content;
        try {
            // Bad Base64 (IllegalArgumentException) and JSON that does not map to the record both
            // become the same invalid-token error.
            content = mapper.readValue(Base64.getUrlDecoder().decode(pairingToken), PairingTokenContent.class);
        } catch (IOException | RuntimeException e) {
            throw new ServiceTrustException("Invalid pairing token");
        }
        if (!useCase.getPath().equals(content.useCase())) {
            throw new ServiceTrustException("The pairing token is for use case " + content.useCase());
        }
        // The exchange happens before the old pairing is removed, so a failed exchange leaves any
        // existing pairing in place.
        String accessToken = exchange(content.urls().exchangeUrl(), new ExchangeTokenRequest(pairingToken)).getAccessToken();
        String baseUrl = content.urls().baseUrl();
        // Re-pairing with the same instance replaces its earlier token rather than adding a second
        // entry.
        pairings.removeIf(pairing -> pairing.useCasePath().equals(useCase.getPath()) && pairing.baseUrl().equals(baseUrl));
        pairings.add(new ServiceTrustToken(useCase.getPath(), baseUrl, accessToken));
    }

    public void unpairToken(ServiceTrustUseCase useCase, String useCasePath, String baseUrl, boolean force) {
        boolean removed = pairings.removeIf(pairing -> pairing.useCasePath().equals(useCasePath) && pairing.baseUrl().equals(baseUrl));
        // With force, unpairing an unknown instance passes silently. Without force, the caller
        // gets an error naming the base URL.
        if (!removed && !force) {
            throw new ServiceTrustException("No trust with " + baseUrl);
        }
    }

    /**
     * Revokes the access tokens this side gave for the use case.
     */
    public void revokeToken(String useCasePath) {
        // The set is taken out of the map before revoking, so a second call for the same path
        // throws TokenNotFoundException.
        Set<String> tokens = issuedTokens.remove(useCasePath);
        if (tokens == null) {
            throw new TokenNotFoundException("No token for " + useCasePath);
        }
        tokens.forEach(accessService.getAccessClient()::revokeToken);
    }

    public ExchangeTokenResponse exchangePairingToken(ExchangeTokenRequest request) {
        ServiceTrustUseCaseData data = request == null || request.getPairingToken() == null ? null
                : pairingTokens.remove(request.getPairingToken());
        if (data == null) {
            throw new ServiceTrustException("Invalid or already used pairing token");
        }
        String token = UUID.randomUUID().toString();
        // The token's user is the data's trust, and its scopes are those of the use case. For
        // example, MANAGER gives "internal:mc:r" and "internal:mc:x".
        accessService.getAccessClient().addToken(new AccessClient.Token(token, data.trust(), data.useCase().getScopes()));
        // A concurrent key set lets exchanges for the same path add tokens at the same time.
        issuedTokens.computeIfAbsent(data.useCasePath(), path -> ConcurrentHashMap.newKeySet()).add(token);
        return new ExchangeTokenResponse(token);
    }

    private ExchangeTokenResponse exchange(String url, ExchangeTokenRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request))).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200, including other 2xx codes, fails with the status and body in
        // the message.
        if (response.statusCode() != HttpStatus.SC_OK) {
            throw new ServiceTrustException("The exchange answered " + response.statusCode() + ": " + response.body());
        }
        return mapper.readValue(response.body(), ExchangeTokenResponse.class);
    }

    /**
     * JSON inside a pairing token. The secret is never read back, because the whole encoded token
     * is the lookup key.
     */
    record PairingTokenContent(String useCase, ServiceTrustUrls urls, String secret) {
    }
}
