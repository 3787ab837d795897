package org.talleto.addon.ha;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.http.OutboundHttpClient;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * The HA node: its peers are the {@code id=baseUrl} entries of {@code haPeers} (base URL as
 * {@code http://host:port/artifactory}), called with the {@code haToken} as Bearer token.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class HaAddonImpl implements HaAddon {

    private final OutboundHttpClient client;
    private final ObjectMapper mapper;

    @Override
    public boolean isHaEnabled() {
        return !ConstantValues.haPeers.getList().isEmpty();
    }

    /**
     * Peers always sign in with the shared token; there is no other HA authentication mode.
     */
    @Override
    public boolean isHaAuthentication() {
        return false;
    }

    @Override
    public <T> List<T> propagateGetRequest(List<ArtifactoryServer> servers, String uri, String methodName, Class<T> type) {
        List<T> answers = new ArrayList<>();
        for (ArtifactoryServer server : servers) {
            T answer = null;
            try {
                HttpResponse<String> response = client.send(request(server.getBaseUrl(), uri).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    answer = mapper.readValue(response.body(), type);
                } else {
                    log.warn("HA peer {} answered {} to {}", server.getServerId(), response.statusCode(), methodName);
                }
            } catch (IOException | IllegalArgumentException e) {
                log.warn("HA peer {} could not be reached for {}: {}", server.getServerId(), methodName, e.toString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answers.add(answer);
        }
        return answers;
    }

    private static HttpRequest.Builder request(String baseUrl, String uri) {
        return HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(baseUrl, "/") + "/" + StringUtils.removeStart(uri, "/")))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + ConstantValues.haToken.getString());
    }
}
