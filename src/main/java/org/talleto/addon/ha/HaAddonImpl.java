/*
 * Makes this node's HTTP calls to its HA peers. Each call builds a request from the peer's base
 * URL, the given relative URI, a per-call timeout and a Bearer header holding the haToken setting.
 * It then sends it through send, which turns an unreachable peer into a null answer, so one dead
 * peer doesn't stop the rest. GETs go to each listed server in turn, with their JSON read through
 * the shared ObjectMapper; the air-gap import is POSTed to the other running members until one
 * accepts it.
 */
package org.talleto.addon.ha;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.http.OutboundHttpClient;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;

/**
 * The HA node: its peers are the {@code id=baseUrl} entries of {@code haPeers} (base URL as
 * {@code http://host:port/artifactory}), called with the {@code haToken} as Bearer token.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class HaAddonImpl implements HaAddon, HaCommonAddon {

    private final OutboundHttpClient client;
    private final ObjectMapper mapper;
    private final ArtifactoryServersCommonService serversService;

    @Override
    public boolean isHaEnabled() {
        // HA counts as enabled as soon as the haPeers list has any entry.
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
            HttpResponse<String> response = send(server, request(server, uri, 30).GET().build());
            // Adding null for a failed peer keeps answers index-aligned with servers: with three
            // servers where the second times out, the result is [a, null, c]. A 200 with
            // unreadable JSON also gives null.
            answers.add(response != null && response.statusCode() == HttpStatus.SC_OK ? read(response.body(), type) : null);
        }
        return answers;
    }

    @Override
    public boolean propagateAirGapImportFromFileSystem(String importFileName, boolean dryRun) {
        String uri = "api/release/internal/import?dry_run=" + dryRun + "&file_name="
                + URLEncoder.encode(importFileName, StandardCharsets.UTF_8);
        // anyMatch stops at the first peer that answers 202 Accepted, so later peers are not
        // called; any other status or no answer moves on to the next peer, and false means none
        // accepted.
        return serversService.getOtherRunningHaMembers().stream().anyMatch(server -> {
            HttpResponse<String> response = send(server, request(server, uri, 60)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.noBody()).build());
            return response != null && response.statusCode() == HttpStatus.SC_ACCEPTED;
        });
    }

    private static HttpRequest.Builder request(ArtifactoryServer server, String uri, int timeoutSeconds) {
        return HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(server.getBaseUrl(), "/") + "/" + StringUtils.removeStart(uri, "/")))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Authorization", "Bearer " + ConstantValues.haToken.getString());
    }

    /**
     * @return the peer's answer, null when it can't be reached
     */
    private HttpResponse<String> send(ArtifactoryServer server, HttpRequest request) {
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            log.debug("HA peer {} answered {} to {}", server.getServerId(), response.statusCode(), request.uri());
            return response;
        } catch (IOException | IllegalArgumentException e) {
            log.warn("HA peer {} could not be reached: {}", server.getServerId(), e.toString());
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag that the exception cleared, so the caller's thread can
            // still see it.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private <T> T read(String body, Class<T> type) {
        try {
            return mapper.readValue(body, type);
        } catch (IOException e) {
            log.warn("Unreadable HA peer answer: {}", e.getMessage());
            return null;
        }
    }
}
