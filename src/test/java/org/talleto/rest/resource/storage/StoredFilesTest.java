/*
 * Tests storage endpoints on a running server: legacy download, pipelines deploy, storage summary
 * recalculation, project storage, the dashboard-user rule, the trashcan property cleanup task and
 * multipart upload. Before each test two generic local repositories are added, and the second is
 * tied to the project storproj. After each test the descriptor taken before that addition is saved
 * back and the system properties are cleared. Files are written directly through FileService, and
 * the helpers at the end poll calculations or read the trashcan on disk to see what the server
 * produced.
 */
package org.talleto.rest.resource.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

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
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.AbstractServerTest;
import org.talleto.storage.fs.service.FileService;

import static org.assertj.core.api.Assertions.assertThat;

class StoredFilesTest extends AbstractServerTest {

    @Autowired
    private CentralConfigService configService;
    @Autowired
    private FileService fileService;
    /**
     * Descriptor taken before the test repositories are added; saving it back in restore drops
     * them again.
     */
    private MutableCentralConfigDescriptor saved;

    @BeforeEach
    void addRepositories() {
        saved = configService.getMutableDescriptor();
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getRepositories().add(new RepoConfig("st-local", RepoConfig.LOCAL, RepoType.Generic));
        RepoConfig projectRepo = new RepoConfig("st-proj", RepoConfig.LOCAL, RepoType.Generic);
        projectRepo.setProjectKey("storproj");
        descriptor.getRepositories().add(projectRepo);
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    @AfterEach
    void restore() {
        configService.saveEditedDescriptorAndReload(saved);
        // These properties are set by dashboardUserRuleGuardsProjectStorage and would otherwise
        // carry over into later tests.
        System.clearProperty("artifactory.projectBinaryStorageCalculationEnforceDashboardUser");
        System.clearProperty("artifactory.aol");
    }

    @Test
    void legacyDownloadServesFilesFoldersAndProgress() {
        write("st-local/dl/a/hello.txt", "hello");
        assertThat(get("download/st-local/dl/a/hello.txt", "user:password").body()).isEqualTo("hello");
        // content=none sends an empty body. With content=progress and mark=2, the 5-byte file
        // yields a body of two dots followed by a completion line that states the byte count.
        assertThat(get("download/st-local/dl/a/hello.txt?content=none", "user:password").body()).isEmpty();
        assertThat(get("download/st-local/dl/a/hello.txt?content=progress&mark=2", "user:password").body())
                .isEqualTo("..\nCompleted: 5 bytes\n");
        // Downloading a folder gives a ZIP archive, which begins with the PK signature, and its
        // entry paths are relative to that folder.
        assertThat(get("download/st-local/dl", "admin:password").body()).startsWith("PK").contains("a/hello.txt");
        assertThat(get("download/st-local/dl/missing", "admin:password").statusCode()).isEqualTo(404);
        // The encoded dot segments would climb out of the repository. The request is refused with
        // a 400 JSON error that starts with "Illegal path".
        HttpResponse<String> illegal = get("download/st-local/%2e%2e/%2e%2e/etc/access.json", "admin:password");
        assertThat(illegal.statusCode()).isEqualTo(400);
        assertThat(illegal.body()).startsWith("{\"status\":400,\"message\":\"Illegal path");
    }

    /**
     * Rows: a matching project stores the body (200), another project is refused (403), and a
     * missing repository gives 404. Only the 200 case checks the stored file.
     */
    @ParameterizedTest
    @CsvSource({"st-proj,storproj,200", "st-proj,other,403", "no-such-repo,storproj,404"})
    void pipelinesDeployStoresTheBodyInAnExistingRepository(String repo, String project, int status) throws Exception {
        assertThat(call("PUT", "pipelines/pipe/run.json?pipeRepo=" + repo + "&projectKey=" + project, "admin:password",
                "{\"run\":1}").statusCode()).isEqualTo(status);
        if (status == 200) {
            assertThat(Files.readString(fileService.getFile(RepoPathFactory.create(repo, "pipe/run.json")).toPath()))
                    .isEqualTo("{\"run\":1}");
        }
    }

    @Test
    void storageSummaryIsRecalculatedOnRequest() throws Exception {
        // The user token is refused on storageinfo, while the storage token can read the summary.
        assertThat(get("storageinfo", "bearer:user-token").statusCode()).isEqualTo(403);
        long before = repoSummary("bearer:storage-token").get("usedSpaceInBytes").asLong();
        write("st-local/summary/new.txt", "12345");
        assertThat(call("POST", "storageinfo/calculate", "admin:password", null).body()).contains("scheduled to run successfully");
        // Waits until the recalculated summary grows by exactly the 5 bytes of "12345".
        await(() -> repoSummary("admin:password").get("usedSpaceInBytes").asLong() == before + 5);
    }

    @Test
    void projectStorageSumsTheProjectRepositories() throws Exception {
        // Before any calculation has run, the project size lookup is 404.
        assertThat(get("internal/storage/projects/storproj", "admin:password").statusCode()).isEqualTo(404);
        long before = calculatedProjectSize();
        write("st-proj/size/f.bin", "123");
        // Grows by the 3 bytes of "123".
        assertThat(calculatedProjectSize()).isEqualTo(before + 3);
        assertThat(get("internal/storage/projects", "admin:password").body()).contains("\"project\":\"storproj\"");
    }

    /**
     * Rows: without enforcement the admin gets 200. With enforcement and the second property set
     * to true, the admin gets 401 and dashadmin gets 200.
     */
    @ParameterizedTest
    @CsvSource({"admin,false,200", "admin,true,401", "dashadmin,true,200"})
    void dashboardUserRuleGuardsProjectStorage(String user, boolean enforce, int status) {
        System.setProperty("artifactory.projectBinaryStorageCalculationEnforceDashboardUser", String.valueOf(enforce));
        System.setProperty("artifactory.aol", "true");
        assertThat(get("internal/storage/projects", user + ":password").statusCode()).isEqualTo(status);
    }

    @Test
    void trashcanTaskRemovesTheFolderTrashTimeInBatches() throws Exception {
        write("st-local/trash/one/f", "1");
        write("st-local/trash/two/f", "2");
        // Deleting puts the two folders into auto-trashcan. The separately deleted file below lets
        // the test check that file properties survive the task.
        fileService.delete(RepoPathFactory.create("st-local", "trash/one"), false);
        fileService.delete(RepoPathFactory.create("st-local", "trash/two"), false);
        write("st-local/trash-file", "3");
        fileService.delete(RepoPathFactory.create("st-local", "trash-file"), false);
        long before = trashedFolders();
        // At least the two folders just deleted; folders trashed by other tests in this class may
        // also carry the property.
        assertThat(before).isGreaterThanOrEqualTo(2);
        // One batch of size 1 clears exactly one folder, so the count drops by one.
        assertThat(call("POST", "deleteDirectoryTrashProperty/start", "admin:password",
                "{\"batchSize\":1,\"pauseBetweenBatchesMs\":0,\"batchesCount\":1}").body()).contains("has been submitted");
        await(() -> trashedFolders() == before - 1);
        // With no body the task still starts and clears the remaining folders.
        assertThat(call("POST", "deleteDirectoryTrashProperty/start", "admin:password", null).statusCode()).isEqualTo(202);
        await(() -> trashedFolders() == 0);
        // The trashed file keeps its trash time, so the task removes the property from folders
        // only.
        assertThat(fileService.getProperties(RepoPathFactory.create("auto-trashcan", "st-local/trash-file")))
                .containsKey(FileService.TRASH_TIME_PROPERTY);
        // A batch size of 0 is refused with 400.
        assertThat(call("POST", "deleteDirectoryTrashProperty/start", "admin:password", "{\"batchSize\":0}").statusCode()).isEqualTo(400);

        write("st-local/again/f", "1");
        fileService.delete(RepoPathFactory.create("st-local", "again/f"), false);
        write("st-local/again/f", "2");
        fileService.delete(RepoPathFactory.create("st-local", "again"), false);
        // After a file is trashed, rewritten at the same path and its folder deleted, the trashcan
        // copy of the file has no properties left.
        assertThat(fileService.getProperties(RepoPathFactory.create("auto-trashcan", "st-local/again/f"))).isEmpty();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void multipartUploadJoinsThePartsAndChecksTheSha1(boolean rightSha1) throws Exception {
        // The upload token from create is used as the bearer credential for every later call of
        // this upload.
        String token = "bearer:" + json(call("POST", "v1/uploads/create?repoKey=st-local&repoPath=mpu/" + rightSha1 + ".bin",
                "user:password", null), 200).get("token").asText();
        // Parts are sent out of order. The digit before the colon is the part number and the rest
        // is the content, so joined by number they read "hello world".
        for (String part : new String[]{"2:world", "1:hello "}) {
            String url = json(call("POST", "v1/uploads/urlPart?partNumber=" + part.charAt(0), token, null), 200).get("url").asText();
            // The body is sent, without credentials, to the URL returned for that part.
            send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString(part.substring(2))), null);
        }
        // The long value is what the test treats as the correct checksum of the joined content;
        // "0000" is a mismatch.
        String sha1 = rightSha1 ? "2aae6c35c94fcfb415dbe95f408b9ce91ee846ed" : "0000";
        assertThat(call("POST", "v1/uploads/complete?sha1=" + sha1, token, null).statusCode()).isEqualTo(202);
        // Completion only answers 202, so the test waits until the status is no longer Processing.
        await(() -> !json(call("POST", "v1/uploads/status", token, null), 200).get("status").asText().equals("Processing"));
        JsonNode status = json(call("POST", "v1/uploads/status", token, null), 200);
        assertThat(status.get("status").asText()).isEqualTo(rightSha1 ? "Completed" : "Failed");
        // The file is stored only when the checksum matches.
        assertThat(fileService.exists(RepoPathFactory.create("st-local", "mpu/" + rightSha1 + ".bin"))).isEqualTo(rightSha1);
        if (!rightSha1) {
            assertThat(status.get("error").asText()).startsWith("Checksum mismatch");
        }
        assertThat(call("POST", "v1/uploads/abort", token, null).statusCode()).isEqualTo(204);
        // After abort the upload token is no longer accepted, so its status call gets 401.
        assertThat(call("POST", "v1/uploads/status", token, null).statusCode()).isEqualTo(401);
    }

    @ParameterizedTest
    @CsvSource({"v1/uploads/create?repoKey=st-local", "v1/uploads/urlPart", "v1/uploads/complete"})
    void multipartUploadRequiresItsParameters(String path) {
        String token = "bearer:" + json(call("POST", "v1/uploads/create?repoKey=st-local&repoPath=p", "user:password", null), 200)
                .get("token").asText();
        // Each row leaves out one required parameter: repoPath for create, partNumber for urlPart
        // and sha1 for complete. Create is called with the user password and the other two with
        // the upload token.
        assertThat(call("POST", path, path.contains("create") ? "user:password" : token, null).statusCode()).isEqualTo(400);
    }

    @ParameterizedTest
    @CsvSource({"jfrog-cli-go/2.51.9,false", "jfrog-cli-go/2.52.0,true", "curl/8,true"})
    void multipartUploadConfigRefusesOldClients(String agent, boolean supported) {
        // The client at version 2.51.9 is reported as unsupported, while 2.52.0 and an unrelated
        // agent are reported as supported.
        assertThat(send(HttpRequest.newBuilder(URI.create(apiUrl("v1/uploads/config"))).header("User-Agent", agent), "bearer:user-token")
                .body()).contains(":" + supported);
    }

    private void write(String fullPath, String content) {
        // fromFullPath takes the repository key from the first path segment, for example
        // "st-local" in "st-local/dl/a/hello.txt".
        fileService.write(RepoPathFactory.fromFullPath(fullPath), new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Starts a project storage calculation, waits until the storproj entry reports success, then
     * returns its binariesSize.
     */
    private long calculatedProjectSize() throws Exception {
        assertThat(call("POST", "internal/storage/projects/calculate", "admin:password", null).statusCode()).isEqualTo(200);
        await(() -> json(get("internal/storage/projects/storproj", "admin:password"), 200).get("status").asText().equals("success"));
        return json(get("internal/storage/projects/storproj", "admin:password"), 200).get("binariesSize").asLong();
    }

    private long trashedFolders() throws IOException {
        // Walks the trashcan on disk, maps each directory to a repository path relative to the
        // trashcan root, and counts the directories that carry the trash time property. The root
        // itself maps to an empty path.
        Path root = fileService.getFile(RepoPathFactory.create("auto-trashcan")).toPath();
        try (Stream<Path> items = Files.walk(root)) {
            return items.filter(Files::isDirectory).map(folder -> RepoPathFactory.create("auto-trashcan", root.relativize(folder).toString()))
                    .filter(folder -> fileService.getProperties(folder).containsKey(FileService.TRASH_TIME_PROPERTY)).count();
        }
    }

    private JsonNode repoSummary(String credentials) {
        // Returns the st-local entry of the summary, and fails the test with an AssertionError if
        // that repository is missing.
        for (JsonNode repo : json(get("storageinfo", credentials), 200).get("repositoriesSummaryList")) {
            if (repo.get("repoKey").asText().equals("st-local")) {
                return repo;
            }
        }
        throw new AssertionError("st-local not in the summary");
    }
}
