package org.talleto.rest.resource.system;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.LoggerFactory;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class LiveLogsTest extends AbstractServerTest {

    @AfterEach
    void reset() {
        System.clearProperty("artifactory.liveLogsEnabled");
    }

    @Test
    void pollingAnswersOnlyTheNewLines() throws Exception {
        assertThat(get("system/logs/config", "admin:password").body()).isEqualTo("{\"logs\":[\"artifactory.log\"]}");
        JsonNode first = poll("admin:password", 0);
        assertThat(first.get("logContent").asText()).isNotEmpty();
        long position = first.get("fileSize").asLong();

        LoggerFactory.getLogger(LiveLogsTest.class).info("live logs marker");
        JsonNode next = poll("bearer:user-token", position);
        assertThat(next.get("logContent").asText()).endsWith("live logs marker\n").doesNotContain(first.get("logContent").asText());
        assertThat(poll("admin:password", next.get("fileSize").asLong()).get("logContent").asText()).isEmpty();

        // A position past the end (the file was rolled over) reads from the start
        String start = Files.readString(HOME.resolve("logs/artifactory.log")).substring(0, 30);
        assertThat(poll("admin:password", Long.MAX_VALUE).get("logContent").asText()).startsWith(start);
    }

    @ParameterizedTest
    @CsvSource({"system/logs/config,user:password,403", "system/logs/data?id=../etc/access.json,admin:password,404",
            "system/logs/config,bearer:admin-token,200"})
    void accessAndLogIdAreChecked(String path, String credentials, int status) {
        assertThat(get(path, credentials).statusCode()).isEqualTo(status);
    }

    @ParameterizedTest
    @CsvSource({"system/logs/config", "system/logs/data?id=artifactory.log"})
    void disabledFeatureIsRefused(String path) {
        System.setProperty("artifactory.liveLogsEnabled", "false");
        HttpResponse<String> response = get(path, "admin:password");
        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.body()).contains("The live logs feature is disabled");
    }

    private JsonNode poll(String credentials, long position) {
        return json(get("system/logs/data?id=artifactory.log&file_size=" + position, credentials), 200);
    }
}
