package org.talleto.addon.ha;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.talleto.common.ConstantValues;

/**
 * The HA node: its peers are the {@code id=baseUrl} entries of {@code haPeers} (base URL as
 * {@code http://host:port/artifactory}), called with the {@code haToken} as Bearer token.
 */
@Slf4j
@Component
public class HaAddonImpl implements HaCommonAddon {

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public boolean propagateAirGapImportFromFileSystem(String importFileName, boolean dryRun) {
        String uri = "api/release/internal/import?dry_run=" + dryRun + "&file_name="
                + URLEncoder.encode(importFileName, StandardCharsets.UTF_8);
        return ConstantValues.haPeers.getList().stream()
                .anyMatch(peer -> postToPeer(StringUtils.substringAfter(peer, "="), uri) == 202);
    }

    /**
     * @return the peer's status code, -1 when it can't be reached
     */
    private int postToPeer(String baseUrl, String uri) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(baseUrl, "/") + "/" + uri))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + ConstantValues.haToken.getString())
                    .POST(HttpRequest.BodyPublishers.noBody()).build();
            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            log.debug("HA peer {} answered {} to {}", baseUrl, status, uri);
            return status;
        } catch (IOException | IllegalArgumentException e) {
            log.warn("HA peer {} could not be reached: {}", baseUrl, e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
