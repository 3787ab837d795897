/*
 * Drives the artifact retention REST API on a running server. It covers policy create, list,
 * replace and delete; a preview for each selection criterion; an archive run into cold storage
 * followed by a restore; stopping a running execution; and the refusal statuses. Artifacts are
 * written straight through FileService, and their file times are then set back so that the
 * age-based criteria have something to match. Each test uses its own repository key, and the
 * archive policies are cleared from the central config after every test, so one test's artifacts
 * and policies never show up in another's results.
 */
package org.talleto.rest.resource.retention;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.AbstractServerTest;
import org.talleto.storage.fs.service.FileService;

import static org.assertj.core.api.Assertions.assertThat;

class ArtifactRetentionTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";
    /**
     * Relative path of the policy endpoints. Every request in the class goes through get or call
     * with the admin credentials.
     */
    private static final String POLICIES = "artifactRetention/archive/policies";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private FileService fileService;
    @Autowired
    private CentralConfigService centralConfigService;

    /**
     * Policies live in the central config descriptor, so they outlast a single test. Without this
     * clearing, the listing in the CRUD test would also show policies left behind by other tests,
     * and containsExactly would fail.
     */
    @AfterEach
    void removePolicies() {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.getArchivePolicies().clear();
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    /**
     * tools/app-1.0.zip (created and downloaded 400 days ago), tools/app-1.1.zip (created 400 days ago, downloaded
     * now), tools/app-1.2.zip (new), other/x.bin (created and downloaded 400 days ago, property stage=release)
     */
    private void putArtifacts(String repo) throws Exception {
        // 400 days is past every 365-day threshold used by the criteria below. Timestamps taken
        // from Instant.now() fall inside every threshold.
        Instant old = Instant.now().minus(Duration.ofDays(400));
        put(repo, "tools/app-1.0.zip", old, old);
        put(repo, "tools/app-1.1.zip", old, Instant.now());
        put(repo, "tools/app-1.2.zip", Instant.now(), Instant.now());
        put(repo, "other/x.bin", old, old);
        // Only x.bin carries the stage property, so a property criterion can select it alone.
        fileService.setProperty(RepoPathFactory.create(repo, "other/x.bin"), "stage", "release");
    }

    /**
     * Stores a file whose content is its own path, which lets a restored file be checked against
     * its name. For example, "other/x.bin" is 11 bytes, and that matches the size of 11 expected
     * in the storage info. The modification time stands for the creation time and the last-access
     * time stands for the last download; these are the times the age criteria are expected to
     * compare against.
     */
    private void put(String repo, String path, Instant created, Instant downloaded) throws Exception {
        RepoPath repoPath = RepoPathFactory.create(repo, path);
        fileService.write(repoPath, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        Path file = fileService.getFile(repoPath).toPath();
        Files.setLastModifiedTime(file, FileTime.from(created));
        // The basic file attribute view takes "lastAccessTime" by name. Files has no dedicated
        // setter for it, unlike setLastModifiedTime.
        Files.setAttribute(file, "lastAccessTime", FileTime.from(downloaded));
    }

    /**
     * Polls the executions filtered by policy key until the first entry has a non-null endTime,
     * then fetches the list again to return that entry, because await only waits and hands back no
     * value. It relies on each policy being run at most once per test, so the first entry is the
     * run just triggered.
     */
    private JsonNode awaitArchiveRun(String policyKey) throws Exception {
        String executions = "artifactRetention/archive/executions?searchStr=" + policyKey;
        await(() -> !json(get(executions, ADMIN), 200).get(0).get("endTime").isNull());
        return json(get(executions, ADMIN), 200).get(0);
    }

    @Test
    void policiesAreStoredListedReplacedAndRemoved() throws Exception {
        // Template with placeholders for key and description; formatted fills them in for each
        // request, while every policy targets the same repository.
        String policy = "{\"key\": \"%s\", \"description\": \"%s\", \"searchCriteria\": {\"repos\": [\"crud-local\"]}}";
        assertThat(json(call("POST", POLICIES + "/crud-a", ADMIN, policy.formatted("crud-a", "one")), 201).get("info").asText())
                .isEqualTo("Successfully added retention policy crud-a");
        json(call("POST", POLICIES + "/crud-b", ADMIN, policy.formatted("crud-b", "two")), 201);
        // Adding a key that already exists is refused with 409 and leaves the first policy in
        // place.
        assertThat(json(call("POST", POLICIES + "/crud-a", ADMIN, policy.formatted("crud-a", "again")), 409).get("message").asText())
                .contains("already exists");
        // containsExactly also checks order, so the listing is expected in the order the policies
        // were added.
        assertThat(json(get(POLICIES, ADMIN), 200).findValuesAsText("key")).containsExactly("crud-a", "crud-b");

        assertThat(json(call("PUT", POLICIES + "/crud-a", ADMIN, policy.formatted("crud-a", "changed")), 200).get("description").asText())
                .isEqualTo("changed");
        assertThat(json(get(POLICIES + "/crud-a", ADMIN), 200).get("description").asText()).isEqualTo("changed");

        // Several policies are removed in one call, with the keys given comma-separated in the
        // query.
        json(call("DELETE", POLICIES + "?policyKeys=crud-a,crud-b", ADMIN, null), 200);
        json(get(POLICIES + "/crud-a", ADMIN), 404);
        assertThat(json(get(POLICIES, ADMIN), 200)).isEmpty();
    }

    /**
     * Each row pairs criteria JSON with the names it should select. For example,
     * createdBeforeInDays 365 takes every file created 400 days ago (app-1.0, app-1.1 and x.bin),
     * while lastDownloadedBeforeInDays 365 drops app-1.1 because it was downloaded now.
     * keepLastNVersions 1 spares the newest tools version, app-1.2, and the only file in other,
     * x.bin.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{}                                               | app-1.0.zip,app-1.1.zip,app-1.2.zip,x.bin",
            "{\"includedPackages\": [\"tool*\"]}               | app-1.0.zip,app-1.1.zip,app-1.2.zip",
            "{\"excludedPackages\": [\"tools\"]}               | x.bin",
            "{\"createdBeforeInDays\": 365}                    | app-1.0.zip,app-1.1.zip,x.bin",
            "{\"lastDownloadedBeforeInDays\": 365}             | app-1.0.zip,x.bin",
            "{\"includedProperties\": {\"stage\": \"rel*\"}}   | x.bin",
            "{\"keepLastNVersions\": 1}                        | app-1.0.zip,app-1.1.zip"})
    void previewSelectsCandidatesByEachCriterion(String criterion, String expected) throws Exception {
        putArtifacts("select-local");
        JsonNode criteria = MAPPER.readTree(criterion);
        ((ObjectNode) criteria).putArray("repos").add("select-local");
        // The preview reads the policy from the request body, so this key is never stored.
        String policy = "{\"key\": \"unsaved\", \"searchCriteria\": " + criteria + "}";
        assertThat(json(call("POST", POLICIES + "/preview", ADMIN, policy), 200).findValuesAsText("name"))
                .containsExactlyInAnyOrder(expected.split(","));
    }

    @Test
    void archiveRunMovesCandidatesToTheColdInstanceAndRestoreBringsThemBack() throws Exception {
        putArtifacts("archive-local");
        // Created more than 365 days ago and outside tools, which leaves x.bin alone.
        String criteria = "{\"repos\": [\"archive-local\"], \"createdBeforeInDays\": 365, \"excludedPackages\": [\"tools\"]}";
        json(call("POST", POLICIES + "/arch", ADMIN, "{\"key\": \"arch\", \"searchCriteria\": " + criteria + "}"), 201);
        // A saved policy is previewed by key with no body.
        assertThat(json(call("POST", POLICIES + "/arch/preview", ADMIN, null), 200).findValuesAsText("name")).containsExactly("x.bin");

        // The trigger only submits the run and answers 202; the result is read later through
        // awaitArchiveRun.
        HttpResponse<String> trigger = call("POST", POLICIES + "/arch/trigger", ADMIN, null);
        assertThat(trigger.statusCode()).isEqualTo(202);
        assertThat(trigger.body()).startsWith("Execution was submitted");
        JsonNode run = awaitArchiveRun("arch");
        assertThat(run.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(run.get("items").asInt()).isEqualTo(1);
        RepoPath archived = RepoPathFactory.create("archive-local", "other/x.bin");
        // Archiving removes the file from its repository.
        assertThat(fileService.exists(archived)).isFalse();

        // convertToAql takes the bare criteria rather than a whole policy and returns query text.
        // The search call below runs that query against the archive.
        String aql = call("POST", POLICIES + "/convertToAql", ADMIN, criteria).body();
        assertThat(aql).startsWith("items.find(");
        JsonNode found = json(call("POST", "artifactRetention/search", ADMIN, aql), 200);
        assertThat(found.get("results").findValuesAsText("name")).containsExactly("x.bin");
        assertThat(json(get("artifactRetention/archive/storageinfo", ADMIN), 200).toString())
                .contains("{\"repoKey\":\"archive-local\",\"itemsCount\":1,\"size\":11}");
        // The expected repository name has a node prefix put in front of the repository key.
        assertThat(get("artifactRetention/repositories", ADMIN).body()).contains("\"node1-archive-local\"");
        assertThat(get("artifactRetention/link", ADMIN).body()).endsWith("/cold-storage/");

        // Restore paths are given as the repository key followed by the path inside it.
        HttpResponse<String> restore = call("POST", "artifactRetention/restore", ADMIN, "{\"paths\": [\"archive-local/other/x.bin\"]}");
        assertThat(restore.statusCode()).isEqualTo(202);
        assertThat(restore.body()).contains("Restore process was initialized successfully.");
        await(() -> get("artifactRetention/restore/executions", ADMIN).body().contains("\"items\":1"));
        // The restored file has its original content and keeps the property it had before
        // archiving.
        assertThat(Files.readString(fileService.getFile(archived).toPath())).isEqualTo("other/x.bin");
        assertThat(fileService.getProperties(archived)).containsEntry("stage", "release");
        // After the restore the same archive query finds nothing, and a second restore of the same
        // path is refused with 404.
        assertThat(json(call("POST", "artifactRetention/search", ADMIN, aql), 200).get("results")).isEmpty();
        assertThat(get("artifactRetention/restore/executions", ADMIN).body()).contains("\"items\":1");
        HttpResponse<String> again = call("POST", "artifactRetention/restore", ADMIN, "{\"paths\": [\"archive-local/other/x.bin\"]}");
        assertThat(again.statusCode()).isEqualTo(404);
        assertThat(again.body()).contains("Not in the archive");
    }

    @Test
    void stopEndsARunningExecution() throws Exception {
        putArtifacts("stop-local");
        // Also marks app-1.0, so that the run has two candidates it could archive.
        fileService.setProperty(RepoPathFactory.create("stop-local", "tools/app-1.0.zip"), "stage", "release");
        json(call("POST", POLICIES + "/stopper", ADMIN, "{\"key\": \"stopper\", \"searchCriteria\": {\"repos\": [\"stop-local\"], "
                + "\"includedProperties\": {\"stage\": \"release\"}}}"), 201);
        // Stopping when nothing is running is refused with 409.
        assertThat(json(call("POST", POLICIES + "/stopper/stop", ADMIN, null), 409).get("message").asText())
                .contains("no running execution");
        // the run reads the properties it matches from the file service, which the test holds, so it is still running when stopped
        synchronized (fileService) {
            assertThat(call("POST", POLICIES + "/stopper/trigger", ADMIN, null).statusCode()).isEqualTo(202);
            // While the first run is held, a second trigger of the same policy is refused with
            // 409, and a stop succeeds with 200.
            assertThat(call("POST", POLICIES + "/stopper/trigger", ADMIN, null).statusCode()).isEqualTo(409);
            json(call("POST", POLICIES + "/stopper/stop", ADMIN, null), 200);
        }
        // Once the lock is released the run ends STOPPED without archiving anything, so app-1.0 is
        // still in its repository.
        JsonNode run = awaitArchiveRun("stopper");
        assertThat(run.get("status").asText()).isEqualTo("STOPPED");
        assertThat(run.get("items").asInt()).isZero();
        assertThat(fileService.exists(RepoPathFactory.create("stop-local", "tools/app-1.0.zip"))).isTrue();
    }

    /**
     * Unknown policy keys give 404 for each action. A "from" value that is not a time gives 400.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "POST | " + POLICIES + "/missing/trigger | 404",
            "POST | " + POLICIES + "/missing/stop    | 404",
            "POST | " + POLICIES + "/missing/preview | 404",
            "DELETE | " + POLICIES + "/missing       | 404",
            "GET  | artifactRetention/archive/executions?from=yesterday | 400"})
    void unknownPoliciesAndBadTimesAreRefused(String method, String path, int status) throws Exception {
        // Every refusal carries a non-blank message in its JSON body.
        assertThat(json(call(method, path, ADMIN, null), status).get("message").asText()).isNotBlank();
    }

    @Test
    void malformedAqlIsABadRequest() throws Exception {
        // The parse error message begins with a fixed line, followed by a line that starts with
        // "cause: ".
        assertThat(json(call("POST", "artifactRetention/search", ADMIN, "select *"), 400).get("message").asText())
                .startsWith("Failed to parse query\ncause: ");
    }

    @Test
    void onlyAdminsReachRetention() {
        assertThat(get(POLICIES, "user:password").statusCode()).isEqualTo(403);
    }
}
