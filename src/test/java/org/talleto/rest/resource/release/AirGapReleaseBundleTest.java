/*
 * Tests air-gapped export and import of release bundles over REST, and checks results directly in
 * the filestore under HOME. storeBundle writes artifact files and a release-bundle.json manifest
 * into that store. zip builds an archive with the manifest at its root and each artifact under
 * "artifacts/". Export and import are accepted with 202 and finish in the background, so the tests
 * poll their status with await. Imports come either from the request body through postArchive or
 * from a file named by file_name in HOME/import. Other tests cover SaaS mode refusing the v1
 * endpoints and an HA peer taking an import whose file is not present locally.
 */
package org.talleto.rest.resource.release;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class AirGapReleaseBundleTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";
    /**
     * Artifacts are stored at their own relative path under this root. Manifests and exported
     * archives are stored under repo/name/version.
     */
    private static final Path STORE = HOME.resolve("data/filestore");
    private static final Path IMPORT = HOME.resolve("import");

    @AfterEach
    void reset() {
        System.clearProperty("artifactory.aol");
        System.clearProperty("artifactory.haPeers");
        System.clearProperty("artifactory.haToken");
    }

    @Autowired
    private CentralConfigService configService;

    @Test
    void v1ExportStatusDownloadLinkAndDelete() throws Exception {
        // saved is taken before the repository is added and is saved back once the download checks
        // are done.
        MutableCentralConfigDescriptor saved = configService.getMutableDescriptor();
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getRepositories().add(new RepoConfig("release-bundles", RepoConfig.LOCAL, RepoType.Generic));
        configService.saveEditedDescriptorAndReload(descriptor);
        storeBundle("release-bundles", "exp", null, "ag-exp/a/one.txt");
        // 202 only means the export was accepted. Completion is polled through the status
        // endpoint.
        assertThat(call("POST", "release/export/exp/1.0", ADMIN, null).statusCode()).isEqualTo(202);
        await(() -> get("release/export/exp/1.0/status", ADMIN).body().contains("COMPLETED"));
        // The download link points at the repository's api/download path and ends in
        // name-version.zip.
        assertThat(get("release/export/exp/1.0/status", ADMIN).body()).contains("\"downloadUrl\":\"http://localhost:" + port
                + "/artifactory/api/download/release-bundles/exp/1.0/exp-1.0.zip\"");
        // "PK" is the signature that starts every ZIP archive.
        assertThat(get("download/release-bundles/exp/1.0/exp-1.0.zip", ADMIN).body()).startsWith("PK");
        configService.saveEditedDescriptorAndReload(saved);

        // Deleting the export removes the archive, after which status gives 404. Exporting a
        // bundle that was never stored also gives 404.
        assertThat(call("DELETE", "release/export/exp/1.0", ADMIN, null).statusCode()).isEqualTo(200);
        assertThat(STORE.resolve("release-bundles/exp/1.0/exp-1.0.zip")).doesNotExist();
        assertThat(get("release/export/exp/1.0/status", ADMIN).statusCode()).isEqualTo(404);
        assertThat(call("POST", "release/export/absent/1.0", ADMIN, null).statusCode()).isEqualTo(404);
    }

    @Test
    void v2ExportUsesTheRepositoryAndProjectOfTheRequest() throws Exception {
        storeBundle("p1-release-bundles-v2", "v2b", "p1", "ag-v2/b.txt");
        // v2 names the repository and project in the query. The status path is made by inserting
        // "/status" before the query string.
        String query = "v2/release/export/v2b/1.0?repository_key=p1-release-bundles-v2&project=p1";
        assertThat(call("POST", query, ADMIN, "{}").statusCode()).isEqualTo(202);
        await(() -> get(query.replace("?", "/status?"), ADMIN).body().contains("p1-release-bundles-v2/v2b/1.0/v2b-1.0.zip"));
        // A project that differs from the manifest's, or a request with no repository_key, gives
        // 404.
        assertThat(call("POST", query.replace("project=p1", "project=p2"), ADMIN, "{}").statusCode()).isEqualTo(404);
        assertThat(call("POST", "v2/release/export/v2b/1.0?project=p1", ADMIN, "{}").statusCode()).isEqualTo(404);
        assertThat(call("DELETE", query, ADMIN, null).statusCode()).isEqualTo(200);
        assertThat(STORE.resolve("p1-release-bundles-v2/v2b/1.0/v2b-1.0.zip")).doesNotExist();
    }

    @Test
    void exportThenImportGivesBackTheBundleAndArtifacts() throws Exception {
        storeBundle("release-bundles", "trip", null, "ag-trip/x/one.bin", "ag-trip/two.bin");
        call("POST", "release/export/trip/1.0", ADMIN, null);
        await(() -> get("release/export/trip/1.0/status", ADMIN).body().contains("COMPLETED"));
        // The archive and manifest are read before the bundle and artifacts are wiped, so the
        // import must rebuild them from the archive alone.
        byte[] archive = Files.readAllBytes(STORE.resolve("release-bundles/trip/1.0/trip-1.0.zip"));
        String manifest = Files.readString(STORE.resolve("release-bundles/trip/1.0/release-bundle.json"));
        for (String dir : new String[] {"ag-trip", "release-bundles/trip"}) {
            FileSystemUtils.deleteRecursively(STORE.resolve(dir));
        }

        assertThat(postArchive("release/import", archive).statusCode()).isEqualTo(202);
        await(() -> get("release/import/trip/1.0/status", ADMIN).body().equals("{\"status\":\"COMPLETED\"}"));
        assertThat(STORE.resolve("ag-trip/x/one.bin")).hasContent("content of ag-trip/x/one.bin");
        assertThat(STORE.resolve("ag-trip/two.bin")).hasContent("content of ag-trip/two.bin");
        assertThat(STORE.resolve("release-bundles/trip/1.0/release-bundle.json")).hasContent(manifest);
    }

    @Test
    void importThatCannotStoreReportsFailed() throws Exception {
        // A non-empty directory sits at the artifact's path, so the file cannot be written. The
        // request is still accepted, and the failure only shows in the status.
        Files.createDirectories(STORE.resolve("ag-fail/dir.bin/child"));
        assertThat(postArchive("release/import", zip("fail", "ag-fail/dir.bin")).statusCode()).isEqualTo(202);
        await(() -> get("release/import/fail/1.0/status", ADMIN).body().equals("{\"status\":\"FAILED\"}"));
    }

    @Test
    void dryRunValidatesAndStoresNothingAndABrokenBodyIsRefused() throws Exception {
        // A body that is not a ZIP archive is refused at once with 400.
        assertThat(postArchive("release/import", "garbage".getBytes()).statusCode()).isEqualTo(400);
        Files.createDirectories(IMPORT);
        Files.write(IMPORT.resolve("dry.zip"), zip("dry", "ag-dry/a.bin"));
        // Dry runs are accepted both from the import directory and from a request body.
        assertThat(call("POST", "release/import?dry_run=true&file_name=dry.zip", ADMIN, "").statusCode()).isEqualTo(202);
        assertThat(postArchive("release/import?dry_run=true", zip("dry", "ag-dry/a.bin")).statusCode()).isEqualTo(202);
        // The dry runs are given time to finish. After that nothing may be stored and no status
        // may be recorded.
        Thread.sleep(500);
        assertThat(STORE.resolve("ag-dry")).doesNotExist();
        assertThat(get("release/import/dry/1.0/status", ADMIN).statusCode()).isEqualTo(404);
    }

    /**
     * Rows cover an empty name, path traversal, a folder, an absent file, a file that is not a ZIP
     * and an archive whose manifest lists an artifact it does not contain. All give 400 except the
     * absent file, which gives 404.
     */
    @ParameterizedTest
    @CsvSource({"'',400", "../x.zip,400", "a-folder,400", "missing.zip,404", "broken.zip,400", "lacking.zip,400"})
    void importFromTheImportDirectoryIsValidated(String fileName, int status) throws Exception {
        Files.createDirectories(IMPORT.resolve("a-folder"));
        Files.writeString(IMPORT.resolve("broken.zip"), "not a zip");
        ByteArrayOutputStream lacking = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(lacking)) {
            // lacking.zip holds only the manifest, with no "artifacts/ag-l/a.bin" entry.
            zip.putNextEntry(new ZipEntry("release-bundle.json"));
            zip.write("{\"name\":\"l\",\"version\":\"1\",\"artifacts\":[\"ag-l/a.bin\"]}".getBytes());
        }
        Files.write(IMPORT.resolve("lacking.zip"), lacking.toByteArray());
        assertThat(call("POST", "release/import?file_name=" + fileName, ADMIN, "").statusCode()).isEqualTo(status);
    }

    @ParameterizedTest
    @CsvSource({"POST,release/export/a/1", "GET,release/export/a/1/status", "DELETE,release/export/a/1",
            "GET,release/import/a/1/status", "POST,release/import?file_name=a.zip"})
    void saasModeRefusesV1(String method, String path) {
        // In SaaS mode every v1 endpoint answers 403. POST requests send an empty body and the
        // others send none.
        System.setProperty("artifactory.aol", "true");
        assertThat(call(method, path, ADMIN, method.equals("POST") ? "" : null).statusCode()).isEqualTo(403);
    }

    @Test
    void missingImportFileIsPassedOnToAnHaPeer() throws Exception {
        // The peer runs from its own home and has peer.zip in its import directory. This node is
        // pointed at the peer with a shared HA token.
        Path peerHome = Files.createTempDirectory("artifactory-peer");
        Files.createDirectories(peerHome.resolve("import"));
        Files.write(peerHome.resolve("import/peer.zip"), zip("peer", "ag-peer/p.bin"));
        Node peer = startNode(peerHome, "haToken=ha-secret");
        try {
            System.setProperty("artifactory.haPeers", "peer=" + peer.baseUrl());
            System.setProperty("artifactory.haToken", "ha-secret");

            // A file missing on both nodes still gives 404.
            assertThat(call("POST", "release/import?file_name=absent.zip", ADMIN, "").statusCode()).isEqualTo(404);
            assertThat(call("POST", "release/import?dry_run=true&file_name=peer.zip", ADMIN, "").statusCode()).isEqualTo(202);
            assertThat(call("POST", "release/import?file_name=peer.zip", ADMIN, "").statusCode()).isEqualTo(202);
            // The import runs on the peer. Its bundle and artifact appear in the peer's filestore
            // and not in this node's.
            await(() -> peerHome.resolve("data/filestore/release-bundles/peer/1.0/release-bundle.json").toFile().isFile());
            assertThat(peerHome.resolve("data/filestore/ag-peer/p.bin")).hasContent("content of ag-peer/p.bin");
            assertThat(STORE.resolve("ag-peer")).doesNotExist();
        } finally {
            // The peer is stopped even if an assertion fails.
            peer.stop();
        }
    }

    /** Stores the files and the manifest of bundle {@code name}/1.0. */
    private static void storeBundle(String repo, String name, String project, String... artifacts) throws IOException {
        for (String artifact : artifacts) {
            Files.createDirectories(STORE.resolve(artifact).getParent());
            Files.writeString(STORE.resolve(artifact), "content of " + artifact);
        }
        Path manifest = STORE.resolve(repo + "/" + name + "/1.0/release-bundle.json");
        Files.createDirectories(manifest.getParent());
        Files.writeString(manifest, manifest(name, project, artifacts));
    }

    /**
     * A null project is written as the JSON literal null, not as a string.
     */
    private static String manifest(String name, String project, String... artifacts) {
        return "{\"name\":\"" + name + "\",\"version\":\"1.0\",\"project\":" + (project == null ? "null" : "\"" + project + "\"")
                + ",\"artifacts\":[\"" + String.join("\",\"", artifacts) + "\"]}";
    }

    /** An archive of bundle {@code name}/1.0 holding its manifest and its artifacts. */
    private static byte[] zip(String name, String... artifacts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("release-bundle.json"));
            zip.write(manifest(name, null, artifacts).getBytes());
            for (String artifact : artifacts) {
                // Each artifact's content is "content of " followed by its path, the same as
                // storeBundle writes, so import results can be compared with a stored bundle.
                zip.putNextEntry(new ZipEntry("artifacts/" + artifact));
                zip.write(("content of " + artifact).getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private HttpResponse<String> postArchive(String path, byte[] archive) {
        // The archive is sent as the raw request body, typed application/octet-stream.
        return send(HttpRequest.newBuilder(URI.create(apiUrl(path))).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(archive)), ADMIN);
    }
}
