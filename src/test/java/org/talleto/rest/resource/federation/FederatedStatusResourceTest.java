/*
 * Exercises the federation status, binary-task and member-URL endpoints over REST. declare goes
 * through edit, which removes every "fst-" repository, sets the federated base URL (none by
 * default) and adds fst-a, fst-b and fst-local. fst-a is a generic federated repository in project
 * fstproj, with an enabled member under M1/x and a disabled member M2. fed sends paths that start
 * with "v2/" unchanged and prefixes all others with "federation/". restore undoes the config, RTFS
 * and binary-task flags, fst- queues and tasks, the stored test file and the provider property, so
 * the tests do not depend on their order.
 */
package org.talleto.rest.resource.federation;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.AbstractServerTest;
import org.talleto.storage.fs.service.FileService;

class FederatedStatusResourceTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";
    /**
     * M1 has a port and its member URL adds "/x", so the URL replacement must rewrite a base that
     * is only a prefix of the member URL.
     */
    private static final String M1 = "http://fst1:8082/artifactory";
    private static final String M2 = "http://fst2/artifactory";
    // SHA-1 of "fst"
    private static final String SHA1 = "d270e330f74551dd945fdcc89324fa5922bccfb8";

    @Autowired
    CentralConfigService configService;
    @Autowired
    FederationState state;
    @Autowired
    FileService fileService;

    @BeforeEach
    void declareRepos() {
        // null leaves the federated base URL unset. The stateList check relies on this for its 400
        // reply.
        declare(null);
    }

    private void declare(String federatedBaseUrl) {
        edit(federatedBaseUrl, descriptor -> {
            RepoConfig fed = new RepoConfig("fst-a", RepoConfig.FEDERATED, RepoType.Generic);
            fed.setProjectKey("fstproj");
            fed.getMembers().add(new RepoConfig.Member(M1 + "/x", "fst-a", true));
            fed.getMembers().add(new RepoConfig.Member(M2, "fst-a", false));
            descriptor.getRepositories().add(fed);
            descriptor.getRepositories().add(new RepoConfig("fst-b", RepoConfig.FEDERATED, RepoType.Generic));
            descriptor.getRepositories().add(new RepoConfig("fst-local", RepoConfig.LOCAL, RepoType.Generic));
        });
    }

    @AfterEach
    void restore() {
        edit(null, descriptor -> { });
        state.setRtfsEnabled(false);
        state.setBinaryTasksEnabled(false);
        state.getQueues().values().removeIf(queue -> queue.getRepoKey().startsWith("fst-"));
        state.getTasks().removeIf(task -> task.repoKey().startsWith("fst-"));
        fileService.delete(RepoPathFactory.create("fst-a", "f.txt"), true);
        System.clearProperty("artifactory.federatedForceLoadFederatedProviderV2ForTestDefault");
    }

    private void edit(String federatedBaseUrl, java.util.function.Consumer<MutableCentralConfigDescriptor> edit) {
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getRepositories().removeIf(repo -> repo.getKey().startsWith("fst-"));
        // The base URL is set before the edit runs, so declare can switch it together with the
        // repositories.
        descriptor.setFederatedRepoUrlBase(federatedBaseUrl);
        edit.accept(descriptor);
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    private HttpResponse<String> fed(String method, String path, String body) {
        return call(method, path.startsWith("v2/") ? path : "federation/" + path, ADMIN, body);
    }

    @Test
    void legacyStatusFromEventsAndQueues() {
        // The event queued by configSync gives M2 a measurable lag. A threshold of 0 ms includes
        // it, while 3600000 ms (one hour) leaves fst-a out.
        fed("POST", "configSync/fst-a", null);
        assertThat(fed("GET", "status/mirrorsLag?thresholdTimeInMs=0", null).body())
                .contains("{\"localRepoKey\":\"fst-a\",\"remoteUrl\":\"" + M2 + "\",\"remoteRepoKey\":\"fst-a\",\"lagInMs\":");
        assertThat(fed("GET", "status/mirrorsLag?thresholdTimeInMs=3600000", null).body()).doesNotContain("fst-a");
        assertThat(fed("GET", "status/unavailableMirrors", null).body()).contains(M2 + "\",\"remoteRepoKey\":\"fst-a\",\"status\":\"DISABLED\"");
        assertThat(fed("GET", "status", null).body()).contains("\"federatedRepos\":");
        // The legacy repository status has no queueState. The v2 mirrors view below adds it.
        assertThat(fed("GET", "status/repo/fst-a", null).body()).contains("\"status\":\"DISABLED\",\"lastReceivedEventId\":0,\"pendingEvents\":1", "\"failedTasks\":0")
                .doesNotContain("queueState");
        assertThat(fed("GET", "v2/federation/status/repo/fst-a/mirrors", null).body()).contains("\"queueState\":\"RUNNING\"");
        assertThat(fed("GET", "status/repo/fst-a/binaries", null).body()).isEqualTo("{\"repoKey\":\"fst-a\",\"failedTasks\":0}");
        // An unknown subresource under a repository gives 400.
        assertThat(fed("GET", "status/repo/fst-a/other", null).statusCode()).isEqualTo(400);
    }

    @ParameterizedTest
    @ValueSource(strings = {"status/repo/fst-local", "status/repo/fst-none/mirrors", "v2/federation/status/repo/fst-none"})
    void unknownOrNonFederatedReposAreNotFound(String path) {
        assertThat(fed("GET", path, null).statusCode()).isEqualTo(404);
    }

    @Test
    void rtfsStateForAdminsAndProjectAdmins() {
        // stateSummary answers 405 until RTFS is on, and once it is on the legacy status answers
        // 405 instead.
        assertThat(fed("GET", "status/stateSummary", null).statusCode()).isEqualTo(405);
        state.setRtfsEnabled(true);
        assertThat(fed("GET", "status", null).statusCode()).isEqualTo(405);
        HttpResponse<String> noBaseUrl = fed("GET", "status/stateList", null);
        assertThat(noBaseUrl.statusCode()).isEqualTo(400);
        assertThat(noBaseUrl.body()).isEqualTo("{\"federations\":[]}");
        // Declaring again with a base URL lets stateList answer. fst-a counts both of its members
        // and is DISABLED because of M2.
        declare("http://here/artifactory");
        assertThat(fed("GET", "status/stateList?status=disabled,healthy", null).body()).contains("{\"repoKey\":\"fst-a\",\"state\":\"DISABLED\",\"members\":2}");
        // The status filter is a comma-separated list, and an unknown value gives 400.
        assertThat(fed("GET", "status/stateList?status=bogus", null).statusCode()).isEqualTo(400);
        assertThat(fed("GET", "status/stateSummary", null).body()).contains("\"disabled\":1");
        // These reads use a non-admin credential. fst-a answers, fst-local gives 401, and a url
        // that is not a member of fst-a gives 400.
        assertThat(get("federation/status/connectionStates/fst-a", "user:password").body()).contains(M2 + "\",\"remoteRepoKey\":\"fst-a\",\"state\":\"DISABLED\"");
        assertThat(get("federation/status/repoState/fst-a/binaries/?url=" + M2, "user:password").body()).contains("\"failedTasks\":0");
        assertThat(get("federation/status/repoState/fst-a/binaries/?url=http://other", "user:password").statusCode()).isEqualTo(400);
        assertThat(get("federation/status/connectionStates/fst-local", "user:password").statusCode()).isEqualTo(401);
    }

    @Test
    void failedBinaryTasksAreListedReplayedAndDeleted() {
        System.setProperty("artifactory.federatedForceLoadFederatedProviderV2ForTestDefault", "true");
        // Submitting the same task twice is recorded as two failures, so the count reads 2 and the
        // delete by sha1 removes 2.
        String task = "{\"repoKey\":\"fst-a\",\"sha1\":\"" + SHA1 + "\"}";
        fed("POST", "task/submit", task);
        fed("POST", "task/submit", task);
        // With limit=1 and page=1 the SHA1 is still expected in the page.
        assertThat(fed("GET", "binaries/failures/list?repoKey=fst-a&limit=1&page=1", null).body()).contains(SHA1);
        assertThat(fed("GET", "binaries/tasks/fst-a", null).body()).contains("\"failedTasks\":2");
        assertThat(fed("DELETE", "binaries/failures/delete?repoKey=fst-a&sha1=" + SHA1, null).body()).isEqualTo("{\"deletedTasks\":2}");
        fed("POST", "task/submit", task);
        // The file content "fst" matches the SHA1 of the single resubmitted task, so the replay
        // finds the binary, reports one task, and leaves the failure list empty.
        fileService.write(RepoPathFactory.create("fst-a", "f.txt"), new ByteArrayInputStream("fst".getBytes()));
        assertThat(fed("PUT", "binaries/failures/replay?repoKey=fst-a", null).body()).isEqualTo("{\"replayTasks\":1}");
        assertThat(fed("GET", "binaries/failures/list?repoKey=fst-a", null).body()).isEqualTo("[]");
        // Binary tasks are refused with 400 for a repository that is not federated.
        assertThat(fed("GET", "binaries/tasks/fst-local", null).statusCode()).isEqualTo(400);
    }

    @ParameterizedTest
    @CsvSource({"GET, failures/list", "PUT, failures/replay", "DELETE, failures/delete"})
    void failuresNeedARepoKey(String method, String path) {
        // All three failure endpoints give the same message when repoKey is missing.
        assertThat(fed(method, "binaries/" + path, null).body()).isEqualTo("Parameter repoKey is not provided");
    }

    @Test
    void rtfsBinaryTasksAreEnabledOnlyAfterTheMigration() {
        // Enabling RTFS binary tasks gives 400 until RTFS itself is on. After that the reply shows
        // enabled true but active false.
        assertThat(fed("PUT", "binaries/rtfs?enable=true", null).statusCode()).isEqualTo(400);
        state.setRtfsEnabled(true);
        assertThat(fed("PUT", "binaries/rtfs?enable=true", null).body()).isEqualTo("{\"enabled\":true,\"active\":false}");
        assertThat(fed("GET", "binaries/rtfs", null).body()).isEqualTo("{\"enabled\":true,\"active\":false}");
    }

    @ParameterizedTest
    @ValueSource(strings = {"replaceUrl", "updateMemberUrl"})
    void replacesMemberUrlsAndQueues(String path) {
        // Reads fst-a's mirrors first. The queue assertion below then expects the queue for the
        // renamed member under its new key.
        fed("GET", "status/repo/fst-a/mirrors", null);
        String body = "{\"oldBaseUrl\":\"" + M1 + "/\",\"newBaseUrl\":\"https://new\"}";
        assertThat(fed("POST", path, body).body()).isEqualTo("Binding URL from URL " + M1 + "/ to new https://new finished.");
        assertThat(configService.getDescriptor().getRepositories()).filteredOn(repo -> repo.getKey().equals("fst-a"))
                .flatExtracting(RepoConfig::getMembers).extracting(RepoConfig.Member::getUrl).containsExactly("https://new/x", M2);
        assertThat(state.getQueues()).containsKey("fst-a>https://new/x/fst-a").doesNotContainKey("fst-a>" + M1 + "/x/fst-a");
        // After the first replacement no member starts with the old base, so repeating it is
        // reported as unavailable. An ftp target is rejected as incorrect.
        assertThat(fed("POST", path, body).body()).isEqualTo("Replace URL is unavailable for these URL");
        assertThat(fed("POST", path, "{\"oldBaseUrl\":\"" + M2 + "\",\"newBaseUrl\":\"ftp://new\"}").body())
                .isEqualTo("Replace URL is unavailable for these URLs, Urls incorrect");
    }
}
