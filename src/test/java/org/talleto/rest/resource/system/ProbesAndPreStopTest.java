package org.talleto.rest.resource.system;

import java.io.OutputStream;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.rest.AbstractServerTest;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;

import static org.assertj.core.api.Assertions.assertThat;

class ProbesAndPreStopTest extends AbstractServerTest {

    @Autowired
    private CentralConfigService configService;

    @AfterEach
    void reset() {
        System.clearProperty("artifactory.offline");
        System.clearProperty("artifactory.gracefulShutdownTimeoutSecs");
    }

    @Test
    void probesAnswerOkAndReadinessFailsWhileOffline() {
        assertThat(get("v1/system/liveness", null).body()).isEqualTo("{\"code\":\"OK\"}");
        HttpResponse<String> ready = get("v1/system/readiness", null);
        assertThat(ready.statusCode()).isEqualTo(200);
        assertThat(ready.body()).isEqualTo("{\"code\":\"OK\"}");

        System.setProperty("artifactory.offline", "true");
        HttpResponse<String> offline = get("v1/system/readiness?noCache=true", null);
        assertThat(offline.statusCode()).isEqualTo(503);
        assertThat(offline.body()).contains("\"code\":\"UNAVAILABLE\"", "offline");
    }

    @Test
    void preStopWaitsForRunningTransfers() throws Exception {
        HttpResponse<String> done = get("v1/system/preStop", null);
        assertThat(done.statusCode()).isEqualTo(200);
        assertThat(done.body()).isEqualTo("All Downloads and Uploads are Successfully Done. Terminating Artifactory\n");

        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getRepositories().add(new RepoConfig("prestop-local", RepoConfig.LOCAL, RepoType.Generic));
        configService.saveEditedDescriptorAndReload(descriptor);
        System.setProperty("artifactory.gracefulShutdownTimeoutSecs", "1");
        try (Socket upload = new Socket("localhost", port)) {
            OutputStream body = upload.getOutputStream();
            body.write(("PUT /artifactory/api/pipelines/up/big.bin?pipeRepo=prestop-local HTTP/1.1\r\nHost: localhost\r\n"
                    + "Authorization: Basic YWRtaW46cGFzc3dvcmQ=\r\nContent-Type: application/json\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n1\r\nx\r\n").getBytes(StandardCharsets.US_ASCII));
            body.flush();
            await(() -> Files.exists(HOME.resolve("data/filestore/prestop-local/up/big.bin")));
            HttpResponse<String> timeout = get("v1/system/preStop", null);
            assertThat(timeout.statusCode()).isEqualTo(408);
            assertThat(timeout.body()).startsWith("[Warning]");
            body.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertThat(new String(upload.getInputStream().readNBytes(12), StandardCharsets.US_ASCII)).isEqualTo("HTTP/1.1 200");
        }
        assertThat(get("v1/system/preStop", null).statusCode()).isEqualTo(200);
    }
}
