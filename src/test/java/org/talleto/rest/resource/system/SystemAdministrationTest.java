package org.talleto.rest.resource.system;

import java.net.http.HttpResponse;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Load healer, request guard and remote offline triggers, rate limiters (dashboard users in SaaS mode).
 */
class SystemAdministrationTest extends AbstractServerTest {

    private static final String DASHBOARD = "dashboard:password";

    @Autowired
    private CentralConfigService centralConfigService;
    private MutableCentralConfigDescriptor saved;

    @BeforeEach
    void saasMode() {
        System.setProperty("artifactory.aol", "true");
        saved = centralConfigService.getMutableDescriptor();
    }

    @AfterEach
    void restore() {
        System.clearProperty("artifactory.aol");
        centralConfigService.saveEditedDescriptorAndReload(saved);
    }

    @Test
    void loadHealerModeIsSetUntilItsRevertTime() {
        assertThat(get("system/loadhealer", DASHBOARD).body()).isEqualTo("{\"mode\":\"ACTIVE\"}");
        HttpResponse<String> set = call("POST", "system/loadhealer", DASHBOARD, "{\"mode\":\"MONITOR\",\"durationMinutes\":90}");
        assertThat(set.statusCode()).isEqualTo(200);
        assertThat(set.body()).startsWith("Load Healer mode updated to MONITOR for 90 minutes (reverts at ");
        String revertAt = set.body().substring(set.body().indexOf("(reverts at "));
        assertThat(get("system/loadhealer", DASHBOARD).body()).isEqualTo("{\"mode\":\"MONITOR\"}");

        assertThat(call("POST", "system/loadhealer", DASHBOARD, "{\"mode\":\"MONITOR\",\"durationMinutes\":5}").body())
                .isEqualTo("Load Healer mode is already MONITOR " + revertAt);
        assertThat(call("POST", "system/loadhealer", DASHBOARD, "{\"durationMinutes\":5}").statusCode()).isEqualTo(400);
    }

    @Test
    void loadHealerModeRevertsToTheDefaultOnceItsTimePassed() {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.setLoadHealerMode("DISABLED");
        descriptor.setLoadHealerRevertAt(Instant.now().minusSeconds(1).toString());
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        assertThat(get("system/loadhealer", DASHBOARD).body()).isEqualTo("{\"mode\":\"ACTIVE\"}");
        assertThat(call("POST", "system/loadhealer", DASHBOARD, "{\"mode\":\"DISABLED\"}").body())
                .startsWith("Load Healer mode updated to DISABLED for 1440 minutes");
    }

    @ParameterizedTest
    @CsvSource({"system/loadhealer,admin:password",
            "system/inboundRequestGuardTriggers,user:password", "system/remoteRepoOfflineTriggers,admin:password"})
    void onlyDashboardUsersPass(String path, String credentials) {
        assertThat(get(path, credentials).statusCode()).isEqualTo(403);
        assertThat(call(path.endsWith("loadhealer") ? "POST" : "PUT", path, credentials, "{}").statusCode()).isEqualTo(403);
        System.clearProperty("artifactory.aol");
        assertThat(get(path, DASHBOARD).statusCode()).isEqualTo(403);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "system/inboundRequestGuardTriggers|{\"enabled\":true,\"maxConcurrentRequests\":50,\"maxHeapUsagePercent\":80}",
            "system/remoteRepoOfflineTriggers|{\"enabled\":true,\"consecutiveFailures\":3,\"offlineMinutes\":10}"})
    void triggersAreStored(String path, String triggers) {
        HttpResponse<String> put = call("PUT", path, DASHBOARD, triggers);
        assertThat(put.statusCode()).isEqualTo(200);
        assertThat(put.body()).isEqualTo(triggers);
        assertThat(get(path, DASHBOARD).body()).isEqualTo(triggers);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "system/inboundRequestGuardTriggers|{\"maxConcurrentRequests\":0}|maxConcurrentRequests must be at least 1",
            "system/inboundRequestGuardTriggers|{\"maxHeapUsagePercent\":101}|maxHeapUsagePercent must be between 1 and 100",
            "system/inboundRequestGuardTriggers||Inbound request guard triggers are required",
            "system/remoteRepoOfflineTriggers|{\"offlineMinutes\":0}|consecutiveFailures and offlineMinutes must be at least 1"})
    void invalidTriggersAreRejected(String path, String triggers, String message) {
        String before = get(path, DASHBOARD).body();
        HttpResponse<String> put = call("PUT", path, DASHBOARD, triggers == null ? "" : triggers);
        assertThat(put.statusCode()).isEqualTo(400);
        assertThat(put.body()).contains(message);
        assertThat(get(path, DASHBOARD).body()).isEqualTo(before);
    }

    @ParameterizedTest
    @CsvSource({"v1/system/query_rate_limiter,Query rate limiter,query", "v1/system/request_rate_limiter,Request rate limiter,request",
            "v2/system/request_rate_limiter,Request rate limiter,request"})
    void rateLimiterConfigIsStoredAndDeleted(String path, String name, String kind) {
        String url = path + "/config";
        String config = "{\"enabled\":true,\"limit\":100,\"periodSeconds\":60}";
        String notSet = "No " + kind + " rate limiter configuration is set";
        assertThat(get(url, "dashadmin:password").body()).isEqualTo(notSet);
        assertThat(call("POST", url, "dashadmin:password", config).body()).isEqualTo(name + " configuration was updated successfully");
        assertThat(get(url, "dashadmin:password").body()).isEqualTo(config);
        assertThat(call("DELETE", url, "dashadmin:password", null).body()).isEqualTo(name + " configuration was deleted successfully");
        HttpResponse<String> deleted = get(url, "dashadmin:password");
        assertThat(deleted.statusCode()).isEqualTo(400);
        assertThat(deleted.body()).isEqualTo(notSet);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "dashadmin:password|{\"limit\":0,\"periodSeconds\":60}|400|limit and periodSeconds must be at least 1",
            "admin:password|{\"limit\":1,\"periodSeconds\":60}|400|This operation is allowed only for a dashboard user",
            "dashboard:password|{\"limit\":1,\"periodSeconds\":60}|403|"})
    void rateLimiterConfigIsRejected(String credentials, String config, int status, String message) {
        for (String path : new String[]{"v1/system/query_rate_limiter/config", "v1/system/request_rate_limiter/config",
                "v2/system/request_rate_limiter/config"}) {
            HttpResponse<String> post = call("POST", path, credentials, config);
            assertThat(post.statusCode()).isEqualTo(status);
            assertThat(post.body()).isEqualTo(message == null ? "" : message);
        }
    }

    @Test
    void bothRequestRateLimiterApisShareOneConfig() {
        call("POST", "v1/system/request_rate_limiter/config", "dashadmin:password", "{\"limit\":7,\"periodSeconds\":1}");
        assertThat(get("v2/system/request_rate_limiter/config", "dashadmin:password").body()).contains("\"limit\":7");
    }
}
