/*
 * Exercises the federation REST endpoints through the call and get helpers of AbstractServerTest,
 * as admin unless a test passes another credential. Before each test, editRepos puts three
 * repositories whose keys start with "fedt-" into the central config and reloads it: a Maven
 * federated repository with one enabled and one disabled member, a release-bundle federated
 * repository and a generic local repository. After each test, restore removes them again and
 * resets the shared FederationState and the system properties that some tests set. The tests share
 * server-wide state, so they depend on this teardown to run in any order.
 */
package org.talleto.rest.resource.federation;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.model.RepoConfig;
import org.talleto.rest.AbstractServerTest;

class FederatedRepoResourceTest extends AbstractServerTest {

    /**
     * Credentials in "user:password" form. Tests that authenticate with a token pass a "bearer:"
     * string to call instead.
     */
    private static final String ADMIN = "admin:password";
    private static final String M1 = "http://m1/artifactory";
    private static final String M2 = "http://m2/artifactory";
    /**
     * Query string that names the queue from fedt-a to member M1's fedt-a. The stop and deregister
     * calls use it.
     */
    private static final String QUEUE = "remote_member=" + M1 + "&remote_member_key=fedt-a&source_key=fedt-a";
    /**
     * Body for queue/remaining that names the same queue as QUEUE, with eventId 99. The reply is
     * the number of events still waiting for that member.
     */
    private static final String POSITION = "{\"repoKey\":\"fedt-a\",\"remoteUrl\":\"" + M1 + "\",\"remoteRepoKey\":\"fedt-a\",\"eventId\":99}";

    @Autowired
    CentralConfigService configService;
    @Autowired
    FederationState state;

    @BeforeEach
    void declareRepos() {
        editRepos(repos -> {
            // The boolean marks a member enabled. The configSync test expects M2, added with
            // false, to be reported as a disabled member.
            RepoConfig fed = new RepoConfig("fedt-a", RepoConfig.FEDERATED, RepoType.Maven);
            fed.getMembers().add(new RepoConfig.Member(M1, "fedt-a", true));
            fed.getMembers().add(new RepoConfig.Member(M2, "fedt-a", false));
            repos.add(fed);
            repos.add(new RepoConfig("fedt-release-bundles-v2", RepoConfig.FEDERATED, RepoType.ReleaseBundles));
            repos.add(new RepoConfig("fedt-local", RepoConfig.LOCAL, RepoType.Generic));
        });
    }

    @AfterEach
    void restore() {
        // An empty edit still runs the removeIf inside editRepos, so this strips every fedt-
        // repository and reloads the config.
        editRepos(repos -> { });
        state.setRtfsEnabled(false);
        state.setMigrationStatus(null);
        // Removing by value drops the map entries of every fedt- queue, so events queued by one
        // test do not reach the next.
        state.getQueues().values().removeIf(queue -> queue.getRepoKey().startsWith("fedt-"));
        System.clearProperty("artifactory.federatedFullSyncExcludeRepos");
        System.clearProperty("artifactory.haToken");
    }

    /**
     * Removing first makes setup repeatable even when an earlier teardown did not run. The
     * consumer edits the descriptor's own list, and the change only takes effect through
     * saveEditedDescriptorAndReload.
     */
    private void editRepos(java.util.function.Consumer<List<RepoConfig>> edit) {
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getRepositories().removeIf(repo -> repo.getKey().startsWith("fedt-"));
        edit.accept(descriptor.getRepositories());
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    /**
     * Prefixes "federation/" and sends the request as ADMIN.
     */
    private HttpResponse<String> fed(String method, String path, String body) {
        return call(method, "federation/" + path, ADMIN, body);
    }

    /**
     * Each row is a path under validate/ and the expected status. A matching package type gives
     * 200, a release-bundle repository gives 201, a local repository or an unknown project key
     * gives 409, and a missing repository or a wrong source type gives 400.
     */
    @ParameterizedTest
    @CsvSource({"fedt-a?source_repo_type=maven, 200", "fedt-release-bundles-v2, 201", "fedt-local, 409",
            "fedt-missing, 400", "fedt-a?source_repo_type=npm, 400", "fedt-a?project_key=p1, 409"})
    void validate(String query, int status) {
        HttpResponse<String> response = fed("GET", "validate/" + query, null);
        assertThat(response.statusCode()).isEqualTo(status);
        // Only failures are expected to carry the validation-failed prefix.
        if (status >= 400) {
            assertThat(response.body()).startsWith("Validation of federated repository failed: ");
        }
    }

    @Test
    void listsAndDescribesFederatedRepos() throws Exception {
        assertThat(fed("GET", "repos", null).body()).contains("\"repoKey\":\"fedt-a\"").doesNotContain("fedt-local");
        assertThat(fed("GET", "baseUrlAndRepos", null).statusCode()).isEqualTo(400);
        // ready answers with a bare boolean: "true" for the federated repository and "false" for
        // the local one.
        assertThat(fed("GET", "ready/fedt-a", null).body()).isEqualTo("true");
        assertThat(fed("GET", "ready/fedt-local", null).body()).isEqualTo("false");
        // Member info includes M2 even though that member is disabled.
        assertThat(fed("GET", "federatedRepoConfigInfo", null).body()).contains("\"url\":\"" + M2 + "\"");
        assertThat(fed("GET", "extendedInfo/fedt-a", null).body()).contains("\"priority\":", "\"state\":\"RUNNING\"");
        // Members are grouped under the repository key, with M1 listed first.
        assertThat(fed("GET", "state", null).body()).contains("\"fedt-a\":[{\"url\":\"" + M1 + "\"");
        // A path with no stored properties maps to an empty object in the reply.
        assertThat(fed("POST", "properties/fedt-a", "[{\"path\":\"a/b.jar\"}]").body()).isEqualTo("{\"a/b.jar\":{}}");
        assertThat(fed("GET", "property/fedt-a/none.jar", null).statusCode()).isEqualTo(500);
        // Unparsable JSON in the repository's properties file makes the same request fail with
        // 500. The finally block removes the file so later tests do not read it.
        Path properties = HOME.resolve("data/properties/fedt-a.json");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, "not json");
        try {
            assertThat(fed("POST", "properties/fedt-a", "[{\"path\":\"a/b.jar\"}]").statusCode()).isEqualTo(500);
        } finally {
            Files.delete(properties);
        }
    }

    @Test
    void convertsLocalToFederatedAndBack() {
        // After a successful migration the repository is federated, so a repeated migrate is
        // refused with 400.
        assertThat(fed("POST", "migrate/fedt-local", null).body()).isEqualTo("Migration finished successfully");
        assertThat(fed("POST", "migrate/fedt-local", null).statusCode()).isEqualTo(400);
        // Conversion is per repository. fedt-local is converted back, fedt-missing is reported in
        // failedConversionRepositories, and the request as a whole still returns 200.
        HttpResponse<String> partial = fed("POST", "convertToLocal", "[\"fedt-local\",\"fedt-missing\"]");
        assertThat(partial.statusCode()).isEqualTo(200);
        assertThat(partial.body()).isEqualTo("{\"failedConversionRepositories\":{\"fedt-missing\":\"Repository does not exist\"}}");
        // fedt-local is already local again, so converting it a second time gives 400.
        assertThat(fed("POST", "convertToLocal", "[\"fedt-local\"]").statusCode()).isEqualTo(400);
        assertThat(configService.getDescriptor().getRepositories()).filteredOn(repo -> repo.getKey().equals("fedt-local"))
                .extracting(RepoConfig::getType).containsExactly(RepoConfig.LOCAL);
    }

    @Test
    void syncsAndServesDryRunResults() {
        HttpResponse<String> dry = fed("POST", "fullSync/fedt-a?isDry=true", null);
        String link = dry.body().replaceAll("(?s).*\"(http[^\"]+)\".*", "$1");
        assertThat(link).startsWith(apiUrl("federation/compareResult/fedt-a-fedt-a-"));
        // Stripping the apiUrl("") prefix turns the absolute link into the relative path that get
        // expects.
        assertThat(get(link.substring(apiUrl("").length()), ADMIN).body()).contains("\"member\" : \"" + M1 + "/fedt-a\"");
        // A name outside the compare-result pattern and a well-formed name with no stored result
        // both give 400.
        assertThat(fed("GET", "compareResult/other.json", null).statusCode()).isEqualTo(400);
        assertThat(fed("GET", "compareResult/none-compare-result.json", null).statusCode()).isEqualTo(400);
        // The exclusion list is comma-separated and contains fedt-a, so a plain full sync is
        // refused with 405, while forceFullSync still runs to both members.
        System.setProperty("artifactory.federatedFullSyncExcludeRepos", "x,fedt-a");
        assertThat(fed("POST", "fullSync/fedt-a", null).statusCode()).isEqualTo(405);
        assertThat(fed("POST", "forceFullSync/fedt-a", null).body()).contains("to 2 member(s)");
        // configSync names the disabled member M2 as one it could not update.
        assertThat(fed("POST", "configSync/fedt-a", null).body()).isEqualTo("Failed to update the disabled remote members [" + M2 + "/fedt-a]");
        assertThat(fed("PUT", "propagateCreatedTime", null).statusCode()).isEqualTo(400);
        // Invalidating first gives the metadata call something to count, so its reply must not
        // show zero invalidated.
        fed("POST", "metadata/invalidate?type=maven", null);
        assertThat(fed("POST", "metadata", "[\"maven\"]").body()).contains("\"repositories\":[\"fedt-a\"]").doesNotContain("\"invalidated\":0");
        assertThat(fed("POST", "metadata", "[\"bogus\"]").statusCode()).isEqualTo(400);
    }

    @Test
    void storesFullSyncFilesWithScopedToken() {
        // A "bearer:" credential sends a token. The 403 at the end shows that this token is
        // refused on the general repos listing.
        String token = "bearer:federation-token";
        // Stored full-sync files come back with the folder path they were stored under.
        assertThat(call("POST", "federation/fullsync/repo/fedt-1.json?eventId=7", token, "{\"a\":1}").body())
                .isEqualTo("{\"path\":\"jfrog-full-sync-info/fedt-1.json\"}");
        assertThat(get("federation/fullsync/repo/fedt-1.json", token).body()).isEqualTo("{\"a\":1}");
        // The first delete returns 204. Deleting the same file again gives 500, and reading it
        // afterwards gives 404.
        assertThat(call("DELETE", "federation/fullsync/repo/fedt-1.json", token, null).statusCode()).isEqualTo(204);
        assertThat(call("DELETE", "federation/fullsync/repo/fedt-1.json", token, null).statusCode()).isEqualTo(500);
        assertThat(get("federation/fullsync/repo/fedt-1.json", token).statusCode()).isEqualTo(404);
        assertThat(call("POST", "federation/dryfullsync/repo/fedt-2.json", token, "{}").statusCode()).isEqualTo(500);
        assertThat(call("POST", "federation/fullsync/systemRepo", token, null).statusCode()).isEqualTo(200);
        assertThat(get("federation/repos", token).statusCode()).isEqualTo(403);
    }

    @Test
    void managesMembersAndQueues() {
        // configSync leaves an event queued, so the tenant move status reports EVENTS_PENDING.
        fed("POST", "configSync/fedt-a", null);
        assertThat(fed("GET", "tenant/move/status", null).body()).isEqualTo("EVENTS_PENDING");
        // With the queue to M1 stopped, the next configSync event stays queued, so remaining reads
        // 1 until the reset clears it to 0.
        fed("PUT", "queue/stop?" + QUEUE, null);
        fed("POST", "configSync/fedt-a", null);
        assertThat(fed("POST", "queue/remaining", POSITION).body()).isEqualTo("1");
        fed("POST", "queue/reset", "{\"repoKey\":\"fedt-a\",\"remoteUrl\":\"" + M1 + "\",\"remoteRepoKey\":\"fedt-a\"}");
        assertThat(fed("POST", "queue/remaining", POSITION).body()).isEqualTo("0");
        // Setting the haToken property makes the matching bearer token acceptable for deregister.
        // The first deregister returns 202, and repeating it gives 400.
        System.setProperty("artifactory.haToken", "fedt-ha");
        assertThat(call("PUT", "federation/queue/deregister?" + QUEUE, "bearer:fedt-ha", null).statusCode()).isEqualTo(202);
        assertThat(call("PUT", "federation/queue/deregister?" + QUEUE, "bearer:fedt-ha", null).statusCode()).isEqualTo(400);
        // After deregistration fedt-a is listed as inconsistent until recovery runs for it.
        assertThat(fed("GET", "inconsistentRepos", null).body()).contains("fedt-a");
        fed("POST", "recovery?repoKey=fedt-a", null);
        assertThat(fed("GET", "inconsistentRepos", null).body()).doesNotContain("fedt-a");
        String member = "{\"url\":\"" + M1 + "\",\"repoKey\":\"fedt-a\"}";
        // The member is disabled at version 5, so enabling it at version 4 is rejected as older.
        assertThat(fed("POST", "disableRemoteMember?localRepoKey=fedt-a&version=5", member).statusCode()).isEqualTo(200);
        assertThat(fed("POST", "member/enable?localRepoKey=fedt-a&version=4", member).body()).contains("older than");
        // DEREGISTERED is not accepted as a target queue state.
        assertThat(fed("PUT", "queue/state/DEREGISTERED", null).statusCode()).isEqualTo(400);
        assertThat(fed("POST", "task/submit", "{\"repoKey\":\"fedt-a\",\"sha1\":\"x\"}").statusCode()).isEqualTo(409);
        // The body is a bare member URL, and it is removed from every repository that lists it
        // (here only fedt-a). A second removal gives 400.
        assertThat(fed("POST", "removeMember", M2).body()).isEqualTo("Member " + M2 + " removed from [fedt-a]");
        assertThat(fed("POST", "removeMember", M2).statusCode()).isEqualTo(400);
    }

    /**
     * The empty row sends no headers at all. Only the agent name rtfs_migration_tool with version
     * 2.3 or later is accepted, and 2.10.0 passing while 2.2.9 fails shows that versions are
     * compared by number rather than as text.
     */
    @ParameterizedTest
    @CsvSource({"'', '', 400", "rtfs_migration_tool, 2.2.9, 400", "rtfs_migration_tool, abc, 400",
            "rtfs_migration_tool 2, 2.3, 400", "rtfs_migration_tool, 2.3, 201", "rtfs_migration_tool, 2.10.0, 201"})
    void onlyTheMigrationToolEnablesRtfs(String userAgent, String version, int status) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl("federation/rtfs?enable=true")))
                .PUT(HttpRequest.BodyPublishers.noBody());
        if (!userAgent.isEmpty()) {
            request.header("User-Agent", userAgent).header("Version", version);
        }
        assertThat(send(request, ADMIN).statusCode()).isEqualTo(status);
        // The RTFS flag reads true only in the rows where enabling returned 201.
        assertThat(fed("GET", "rtfs", null).body()).isEqualTo(String.valueOf(status == 201));
    }

    @Test
    void switchesOntoRtfs() {
        // Before RTFS is enabled, prioritization is refused with 400.
        assertThat(fed("PUT", "prioritization/fedt-a?priorityLevel=HIGH", null).statusCode()).isEqualTo(400);
        assertThat(fed("PUT", "snapshotFederatedRepos", null).statusCode()).isEqualTo(500);
        // With internal=true, the status is set without the migration tool's headers. While the
        // migration is in progress, the legacy state endpoint answers 405.
        assertThat(fed("PUT", "migration?internal=true&status=IN_PROGRESS", null).statusCode()).isEqualTo(201);
        assertThat(fed("GET", "migration/status", null).body()).isEqualTo("IN_PROGRESS");
        assertThat(fed("GET", "state", null).statusCode()).isEqualTo(405);
        // internal=true also lets this request enable RTFS without the User-Agent and Version
        // headers that the parameterized test requires.
        assertThat(fed("PUT", "rtfs?enable=true&internal=true", null).statusCode()).isEqualTo(201);
        assertThat(fed("PUT", "prioritization/fedt-a?priorityLevel=HIGH", null).body()).isEqualTo("Priority of 'fedt-a' set to HIGH");
        assertThat(fed("PUT", "prioritization/fedt-a?priorityLevel=top", null).statusCode()).isEqualTo(400);
        // The verbose status returns 500 until one has been stored with the PUT below.
        assertThat(fed("GET", "migration/status/verbose", null).statusCode()).isEqualTo(500);
        assertThat(fed("PUT", "migration/status/verbose", "{\"status\":\"copying\"}").statusCode()).isEqualTo(201);
        assertThat(fed("GET", "migration/status/verbose", null).body()).contains("\"status\":\"copying\"");
        assertThat(fed("POST", "reconnect", null).body()).isEqualTo("Federation is not allowed in this Artifactory instance");
        assertThat(fed("PUT", "queue/state/STOPPED", null).statusCode()).isEqualTo(204);
        assertThat(fed("GET", "queue/state", null).body()).isEqualTo("STOPPED");
        // restore does not reset the queue state, so the test sets it back to RUNNING itself.
        fed("PUT", "queue/state/RUNNING", null);
    }

    /**
     * The '|' delimiter is needed because the JSON cells contain commas. The literal body "null"
     * is also refused with 400.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"changeType\":\"CREATED\",\"gridTopologyId\":\"fedt-g1\",\"gridTopology\":{\"name\":\"g\"}} | 200",
            "{\"changeType\":\"UPDATED\",\"gridTopologyId\":\"fedt-g2\",\"gridTopology\":{\"name\":\"g\"}} | 500",
            "{\"changeType\":\"UPDATED\",\"gridTopologyId\":\"fedt-g3\"} | 400",
            "{\"changeType\":\"DELETED\"} | 400",
            "null | 400"})
    void notifiesGridTopologyChanges(String event, int status) {
        assertThat(fed("POST", "grid/topology/events", event).statusCode()).isEqualTo(status);
    }
}
