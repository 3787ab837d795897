/*
 * Runs the database-backed endpoints against a PostgreSQL database shared with a second server
 * process, started once for the class. startPeer launches that peer with the shared settings plus
 * its own node id. It then copies the same settings into this server's system properties, together
 * with a peer list that also names a node on a port nothing answers. The tests read request logs,
 * locks and remote stats over HTTP and poll with await, since logged rows may show up only after
 * the request returns.
 */
package org.talleto.rest.resource;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.http.OutboundHttpClient;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.AbstractServerTest;
import org.talleto.storage.fs.service.FileService;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The database parts against the PostgreSQL on localhost:5432, with a peer node in a second process sharing it and
 * a listed peer that never answers.
 */
class DatabasePartsTest extends AbstractServerTest {

    /**
     * Each entry is key=value. The peer takes them as they are, and startPeer turns each into an
     * artifactory.-prefixed system property for this server, so both nodes use one database and
     * one HA token.
     */
    private static final String[] SETTINGS = {"db.url=jdbc:postgresql://localhost:5432/artifactory",
            "db.username=artifactory", "db.password=password", "haToken=ha-secret"};
    private static Node peer;

    @Autowired
    private OutboundHttpClient outboundClient;
    @Autowired
    private FileService fileService;

    @BeforeAll
    static void startPeer() throws Exception {
        // The peer gets its own home holding a copy of this server's etc/access.json, so it starts
        // from the same access file.
        Path peerHome = Files.createTempDirectory("artifactory-peer");
        Files.createDirectories(peerHome.resolve("etc"));
        Files.copy(HOME.resolve("etc/access.json"), peerHome.resolve("etc/access.json"));
        // ArrayUtils.add returns a new array, so nodeId=peer reaches only the peer and SETTINGS
        // stays unchanged for the loop below.
        peer = startNode(peerHome, ArrayUtils.add(SETTINGS, "nodeId=peer"));
        for (String setting : SETTINGS) {
            System.setProperty("artifactory." + StringUtils.substringBefore(setting, "="), StringUtils.substringAfter(setting, "="));
        }
        // gone points at port 1 on localhost, where nothing answers, so cluster calls see one
        // unreachable node.
        System.setProperty("artifactory.haPeers", "peer=" + peer.baseUrl() + ",gone=http://localhost:1/artifactory");
    }

    @AfterAll
    static void stopPeer() throws InterruptedException {
        peer.stop();
        // Clears each property startPeer set, plus aol, which the remote stats test sets and
        // leaves in place.
        for (String setting : new String[]{"db.url", "db.username", "db.password", "haToken", "haPeers", "aol"}) {
            System.clearProperty("artifactory." + setting);
        }
    }

    @Test
    void inboundRequestsAreSearchedAndPagedByCursor() throws Exception {
        // A random word keeps the search from matching rows left in the shared database by earlier
        // runs.
        String word = "w" + UUID.randomUUID().toString().replace("-", "");
        for (int i = 0; i < 3; i++) {
            get("devopsagent/requests/trace/" + word, "admin:password");
        }
        // match_all=true needs both trace and the word in a row, so only the three requests above
        // match.
        String search = "devopsagent/requests/inbound?limit=2&match_all=true&search=trace%20" + word;
        // Waits until offset 2 returns one row, meaning all three rows are stored. With limit 2,
        // the first page then holds 2 rows and the cursor page holds the last 1.
        await(() -> json(get(search + "&offset=2", "admin:password"), 200).get("logs").size() == 1);
        JsonNode first = json(get(search, "admin:password"), 200);
        assertThat(first.get("logs")).hasSize(2);
        assertThat(first.get("logs").get(0).get("username").asText()).isEqualTo("admin");
        assertThat(first.get("hasMore").asBoolean()).isTrue();
        JsonNode second = json(get(search + "&cursor=" + first.get("nextCursor").asText(), "admin:password"), 200);
        assertThat(second.get("logs")).hasSize(1);
        assertThat(second.get("hasMore").asBoolean()).isFalse();
        assertThat(second.get("nextCursor").isNull()).isTrue();
    }

    @Test
    void locksHeldByTheTrashcanTaskShowOnThisNodeAndInTheClusterView() throws Exception {
        for (String folder : new String[]{"one", "two"}) {
            // Each folder gets a one-byte file and is then deleted, leaving two folders for the
            // trashcan task to process.
            fileService.write(RepoPathFactory.create("locks-local", folder + "/f"), new ByteArrayInputStream(new byte[1]));
            fileService.delete(RepoPathFactory.create("locks-local", folder), false);
        }
        // Batch size 1 with a 5000 ms pause spreads the two folders over batches at least 5 s
        // apart, so the task holds its lock long enough to be seen.
        assertThat(call("POST", "deleteDirectoryTrashProperty/start", "admin:password",
                "{\"batchSize\":1,\"pauseBetweenBatchesMs\":5000}").statusCode()).isEqualTo(202);
        await(() -> get("system/locks/local?category=trashcan", "admin:password").body().contains("removeDirsTrashcanTime"));
        JsonNode cluster = json(get("system/locks?category=trashcan", "admin:password"), 200);
        // Nodes come in the order this node, then peer, then gone, and gone is reported
        // unreachable rather than failing the call. totalHeldLocks is 1 because only this node
        // runs the task.
        assertThat(cluster.get("nodes").findValuesAsText("nodeId")).containsExactly("node1", "peer", "gone");
        assertThat(cluster.get("nodes").findValuesAsText("status")).containsExactly("ok", "ok", "unreachable");
        assertThat(cluster.get("summary").get("totalHeldLocks").asInt()).isEqualTo(1);
        JsonNode types = json(get("system/locks/type", "admin:password"), 200);
        // With a database both reachable nodes report NATIVE, where DatabaseOffTest sees NONE.
        // gone appears only among the unreachable ids.
        assertThat(types.get("nodes").toString()).isEqualTo("[{\"nodeId\":\"node1\",\"status\":\"NATIVE\"},{\"nodeId\":\"peer\",\"status\":\"NATIVE\"}]");
        assertThat(types.get("unreachableNodeIds").toString()).isEqualTo("[\"gone\"]");
        // Waits for the task to finish and release its lock, so later tests start with no trashcan
        // lock held.
        await(() -> json(get("system/locks/local", "admin:password"), 200).get("locks").isEmpty());
    }

    @Test
    void aTraceJoinsTheInboundAndOutboundRowsOfBothNodes() throws Exception {
        // Asking for locks under a random category makes this server call peer and gone. Each call
        // leaves an outbound row whose text holds the category, hence the wait for two rows.
        String category = "c" + UUID.randomUUID().toString().replace("-", "");
        get("system/locks?category=" + category, "admin:password");
        String outbound = "devopsagent/requests/outbound?search=" + category;
        await(() -> json(get(outbound, "admin:password"), 200).get("logs").size() == 2);
        String traceId = json(get(outbound, "admin:password"), 200).get("logs").get(0).get("traceId").asText();
        // The trace joins this server's inbound row for admin with the peer's inbound row for the
        // _ha user. It also joins the outbound rows: status 200 from peer and 0 from gone, which
        // never answered.
        await(() -> json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200).get("inbound").size() == 2);
        JsonNode trace = json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200);
        assertThat(trace.get("inbound").findValuesAsText("username")).containsExactlyInAnyOrder("admin", "_ha");
        assertThat(trace.get("outbound").findValuesAsText("statusCode")).containsExactlyInAnyOrder("200", "0");
        assertThat(trace.get("truncatedOutbound").asBoolean()).isFalse();
    }

    @Test
    void aRequestRefusedAtSignInLeavesItsRow() throws Exception {
        String traceId = "t" + UUID.randomUUID().toString().replace("-", "");
        assertThat(traced("system/locks/local", "admin:wrong", traceId).statusCode()).isEqualTo(401);
        await(() -> json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200).get("inbound").size() == 1);
        JsonNode row = json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200).get("inbound").get(0);
        assertThat(row.get("statusCode").asInt()).isEqualTo(401);
        // path() followed by asText(null) yields null whether username is absent or a JSON null,
        // so the row carries no user for a sign-in that was refused.
        assertThat(row.path("username").asText(null)).isNull();
    }

    @Test
    void aShadowReplayCarriesTheTraceIdOfItsRequest() throws Exception {
        Path properties = HOME.resolve("etc/artifactory.system.properties");
        // Turning shadowing.download on through the system properties file makes the download be
        // replayed as an outbound call under the same trace id. The download's own answer is not
        // checked, and the file is removed in finally.
        Files.writeString(properties, "shadowing.download=true\n");
        try {
            String traceId = "s" + UUID.randomUUID().toString().replace("-", "");
            traced("download/libs-local/a.txt", "admin:password", traceId);
            await(() -> json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200).get("outbound").size() == 1);
            assertThat(json(get("devopsagent/requests/trace/" + traceId, "admin:password"), 200).get("outbound").get(0)
                    .get("requestUrl").asText()).endsWith("/api/shadow/download/libs-local/a.txt");
        } finally {
            Files.delete(properties);
        }
    }

    @Test
    void remoteRepositoryRequestsAreLoggedAndAggregated() throws Exception {
        String repoKey = "remote-" + UUID.randomUUID();
        // Five calls tagged with repoKey: two to an existing endpoint and three to a missing path,
        // giving 2 rows in 2xx and 3 in 4xx.
        for (String path : new String[]{"v1/system/liveness", "v1/system/liveness", "no/such/path", "no/such/path", "no/such/path"}) {
            outboundClient.send(HttpRequest.newBuilder(URI.create(apiUrl(path))).build(), HttpResponse.BodyHandlers.ofString(), repoKey);
        }
        await(() -> json(get("devopsagent/requests/outbound?repo_name=other," + repoKey, "admin:password"), 200).get("logs").size() == 5);
        // Remote stats answer only with aol set to true and a dashboard user, as DatabaseOffTest
        // shows.
        System.setProperty("artifactory.aol", "true");
        JsonNode stats = json(get("v1/stats/remotes?includeStatusBreakdown=true&repoKeys=" + repoKey, "dashadmin:password"), 200);
        assertThat(stats.get("pagination").get("total").asInt()).isEqualTo(1);
        JsonNode repo = stats.get("repos").get(0);
        assertThat(repo.get("repoKey").asText()).isEqualTo(repoKey);
        assertThat(repo.get("totalRequests").asInt()).isEqualTo(5);
        // Three 4xx answers out of five requests give an error rate of 3 / 5 = 0.6.
        assertThat(repo.get("errorRate").asDouble()).isEqualTo(0.6);
        assertThat(repo.get("totalResponseSize").asLong()).isPositive();
        assertThat(repo.get("byStatusGroup").toString()).isEqualTo("{\"2xx\":2,\"4xx\":3}");
        // minErrorRate=0.6 keeps a repo whose rate equals it, while a status pattern of 5xx or
        // 300-399 matches none of these rows and empties the list.
        assertThat(json(get("v1/stats/remotes?minErrorRate=0.6&repoKeys=" + repoKey, "dashadmin:password"), 200)
                .get("repos")).hasSize(1);
        assertThat(json(get("v1/stats/remotes?statusPattern=5xx,300-399&repoKeys=" + repoKey, "dashadmin:password"), 200)
                .get("repos")).isEmpty();
    }

    /**
     * Sends the request with an uber-trace-id header, so the rows logged for it carry the given
     * trace id.
     */
    private HttpResponse<String> traced(String path, String credentials, String traceId) {
        return send(HttpRequest.newBuilder(URI.create(apiUrl(path))).header("uber-trace-id", traceId), credentials);
    }
}
