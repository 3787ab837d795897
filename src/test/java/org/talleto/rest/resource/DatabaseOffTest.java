/*
 * Runs the request-log, lock and remote-stats endpoints on a server with no database settings.
 * Malformed query parameters answer 400, request-log reads answer 501 and lock reads answer 503,
 * while the HA peer list and the aol switch are read from system properties that a test may set.
 */
package org.talleto.rest.resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The database parts without a database, and the request checks that come before it.
 */
class DatabaseOffTest extends AbstractServerTest {

    /**
     * Tests set these as JVM-wide system properties, so each is cleared here to keep one test's
     * settings out of the next.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("artifactory.haPeers");
        System.clearProperty("artifactory.aol");
    }

    /**
     * Rows are query|message. The two offset rows differ in text: going past 10000 points to
     * cursor paging, while a negative value gives the plain range message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "time_from=abc|'time_from' must be an integer",
            "match_all=yes|'match_all' must be true or false",
            "limit=0|'limit' must be between 1 and 2000",
            "offset=10001|'offset' exceeds maximum 10000 \u2014 use 'cursor' parameter to page deeper",
            "offset=-1|'offset' must be between 0 and 10000",
            "cursor=bm9wZQ|'cursor' is malformed"})
    void badParametersAnswer400(String query, String message) {
        var response = get("devopsagent/requests/outbound?" + query, "admin:password");
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains(message);
    }

    @ParameterizedTest
    @ValueSource(strings = {"inbound?search=a%27%26%7C", "outbound?repo_name=a,b", "trace/abc"})
    void requestLogsAnswer501(String path) {
        // Each path passes the parameter checks, so the answer comes from the missing database and
        // names the setting to add.
        var response = get("devopsagent/requests/" + path, "admin:password");
        assertThat(response.statusCode()).isEqualTo(501);
        assertThat(response.body()).contains("artifactory.db.url");
    }

    @ParameterizedTest
    @ValueSource(strings = {"system/locks", "system/locks/local"})
    void locksAnswer503(String path) {
        assertThat(get(path, "admin:password").statusCode()).isEqualTo(503);
    }

    @ParameterizedTest
    @CsvSource({"false,dashadmin,403", "true,admin,400", "true,dashadmin,200"})
    void remoteStatsNeedSaasModeAndADashboardUser(String aol, String user, int status) {
        // With aol false even the dashboard user gets 403, and with aol true the admin user gets
        // 400. Only both together reach 200, with an empty repos list.
        System.setProperty("artifactory.aol", aol);
        var response = get("v1/stats/remotes", user + ":password");
        assertThat(response.statusCode()).isEqualTo(status);
        if (status == 200) {
            assertThat(response.body()).contains("\"repos\":[]");
        }
    }

    @Test
    void anUnansweringPeerIsListedUnreachable() {
        // Both peers share an address nothing listens on, yet only gone is listed unreachable,
        // while node1 comes back with status NONE.
        System.setProperty("artifactory.haPeers", "node1=http://localhost:1/artifactory,gone=http://localhost:1/artifactory");
        assertThat(get("system/locks/type", "admin:password").body())
                .isEqualTo("{\"nodes\":[{\"nodeId\":\"node1\",\"status\":\"NONE\"}],\"unreachableNodeIds\":[\"gone\"]}");
    }
}
