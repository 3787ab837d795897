package org.talleto.rest.resource.system;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.rest.AbstractServerTest;
import org.talleto.shutdown.GracefulShutdownService;

import static org.assertj.core.api.Assertions.assertThat;

class ProbesAndPreStopTest extends AbstractServerTest {

    @Autowired
    private GracefulShutdownService gracefulShutdownService;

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
    void preStopWaitsForRunningTransfers() {
        HttpResponse<String> done = get("v1/system/preStop", null);
        assertThat(done.statusCode()).isEqualTo(200);
        assertThat(done.body()).isEqualTo("All Downloads and Uploads are Successfully Done. Terminating Artifactory\n");

        System.setProperty("artifactory.gracefulShutdownTimeoutSecs", "1");
        gracefulShutdownService.transferStarted();
        try {
            HttpResponse<String> timeout = get("v1/system/preStop", null);
            assertThat(timeout.statusCode()).isEqualTo(408);
            assertThat(timeout.body()).startsWith("[Warning]");
        } finally {
            gracefulShutdownService.transferEnded();
        }
    }
}
