/*
 * Runs the build cleanup endpoints over files written straight into the filestore: three builds of
 * app in project bcp, started one second apart, a release bundle holding build 1's artifact, and a
 * build-info file with only a name. Before each test storeBuilds adds the bc-local repository to
 * project bcp, wipes the folders involved and rewrites the files. After each test restore saves
 * back the configuration taken at the start. The user account is refused outside bcp, while admin
 * is not.
 */
package org.talleto.rest.resource.build;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;

import com.jfrog.build.util.BuildInfoUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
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

class BuildCleanupTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";
    private static final String USER = "user:password";
    private static final Path STORE = HOME.resolve("data/filestore");
    /**
     * Base start time in epoch milliseconds. Build n starts at T1 + n * 1000, so builds 1, 2 and 3
     * start at T1+1000, T1+2000 and T1+3000.
     */
    private static final long T1 = 1_700_000_000_000L;

    @Autowired
    private CentralConfigService configService;
    private MutableCentralConfigDescriptor saved;

    @BeforeEach
    void storeBuilds() throws IOException {
        saved = configService.getMutableDescriptor();
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        RepoConfig repo = new RepoConfig("bc-local", RepoConfig.LOCAL, RepoType.Generic);
        repo.setProjectKey("bcp");
        descriptor.getRepositories().add(repo);
        configService.saveEditedDescriptorAndReload(descriptor);
        // Deleting these folders first lets each test start from the same files, whatever earlier
        // tests moved into the trashcan or removed.
        for (String dir : new String[] {"bcp-build-info", "bc-local", "bc-other", "release-bundles/bcrb", "auto-trashcan/bc-local"}) {
            FileSystemUtils.deleteRecursively(STORE.resolve(dir));
        }
        build(1, "bc-local/app/1.jar");
        build(2, "bc-local/app/2.jar");
        // Build 3 also has an artifact in bc-other, outside project bcp, which
        // partialDeleteKeepsBuildInfo relies on.
        build(3, "bc-local/app/3.jar", "bc-other/app/3.jar");
        write("release-bundles/bcrb/1.0/release-bundle.json", "{\"name\":\"bcrb\",\"version\":\"1.0\",\"artifacts\":[\"bc-local/app/1.jar\"]}");
        write("bcp-build-info/broken.json", "{\"name\":\"app\"}");
    }

    @AfterEach
    void restore() {
        configService.saveEditedDescriptorAndReload(saved);
    }

    private static void build(int number, String... artifacts) throws IOException {
        // The start time is written in BUILD_TIME format at offset +02:00. The API reports it back
        // as epoch milliseconds, so the offset changes only the text, not the instant.
        String started = BuildInfoUtils.BUILD_TIME.format(Instant.ofEpochMilli(T1 + number * 1000L).atOffset(ZoneOffset.ofHours(2)));
        write("bcp-build-info/app/" + number + ".json", "{\"name\":\"app\",\"number\":\"" + number + "\",\"started\":\"" + started
                + "\",\"createdBy\":\"alice\",\"artifacts\":[\"" + String.join("\",\"", artifacts) + "\"]}");
        for (String artifact : artifacts) {
            write(artifact, "jar");
        }
    }

    private static void write(String path, String content) throws IOException {
        Files.createDirectories(STORE.resolve(path).getParent());
        Files.writeString(STORE.resolve(path), content);
    }

    /**
     * Rows are query, user, status and a text the body must contain. ap* matches by prefix, ap
     * alone matches no name exactly, and a leading wildcard is rejected. A user naming no
     * projects, only a comma, or a project it cannot administer is refused, while an unknown
     * project gives 404.
     */
    @ParameterizedTest
    @CsvSource({"projects=bcp&name=ap*, user, 200, \"projectName\":\"Build cleanup\"",
            "projects=bcp&name=app, user, 200, \"name\":\"app\",\"repo\":\"bcp-build-info\",\"projectKey\":\"bcp\"",
            "projects=bcp&name=ap, user, 200, {\"names\":[]}",
            "name=app*, admin, 200, \"repo\":\"bcp-build-info\"",
            "name=app, user, 403, not a project admin", "projects=%2C, user, 403, not an admin", "projects=bcp%2Cbcq, user, 403, bcq",
            "projects=bcp%2Cnone, user, 404, none", "name=*app, admin, 400, Wildcard"})
    void names(String query, String user, int status, String expected) {
        HttpResponse<String> response = get("build_cleanup/names?" + query, user + ":password");
        assertThat(response.statusCode()).isEqualTo(status);
        assertThat(response.body()).contains(expected);
    }

    @Test
    void numbersPageByNextStartedAfter() {
        String page = numbers("\"limit\":2", USER);
        // limit 2 returns the two oldest builds, with build 1 listing bcrb as its bundle.
        // nextStartedAfter is the start of the last build returned, T1+2000.
        assertThat(page).contains("\"buildNumber\":\"1\",\"started\":" + (T1 + 1000) + ",\"createdBy\":\"alice\","
                        + "\"bundles\":[{\"projectKey\":\"default\",\"bundleName\":\"bcrb\",\"bundleVersion\":\"1.0\"}]")
                .contains("\"buildNumber\":\"2\"").doesNotContain("\"buildNumber\":\"3\"").endsWith("\"nextStartedAfter\":" + (T1 + 2000) + "}");
        // startedAfter is exclusive: passing T1+2000 leaves only build 3.
        assertThat(numbers("\"startedAfter\":" + (T1 + 2000), USER)).contains("\"buildNumber\":\"3\"").doesNotContain("\"buildNumber\":\"2\"");
        // excludeInReleaseBundles drops build 1, whose artifact is in bcrb.
        assertThat(numbers("\"excludeInReleaseBundles\":true", USER)).contains("\"buildNumber\":\"2\"").doesNotContain("\"buildNumber\":\"1\"");
    }

    private String numbers(String extra, String user) {
        // startedBefore at T1+5000 lies after all three builds, so only the extra member narrows
        // the result.
        HttpResponse<String> response = call("POST", "build_cleanup/numbers", user,
                "{\"project\":\"bcp\",\"buildName\":\"app\",\"startedBefore\":" + (T1 + 5000) + "," + extra + "}");
        assertThat(response.statusCode()).isEqualTo(200);
        return response.body();
    }

    /**
     * Rows: no buildName, no startedBefore, a limit over 5000, a releaseBundlesLimit of 0, and a
     * project the user cannot administer.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"{\"project\":\"bcp\",\"startedBefore\":1}|400", "{\"project\":\"bcp\",\"buildName\":\"app\"}|400",
            "{\"project\":\"bcp\",\"buildName\":\"app\",\"startedBefore\":1,\"limit\":5001}|400",
            "{\"project\":\"bcp\",\"buildName\":\"app\",\"startedBefore\":1,\"releaseBundlesLimit\":0}|400",
            "{\"project\":\"bcq\",\"buildName\":\"app\",\"startedBefore\":1}|403"})
    void numbersRejected(String body, int status) {
        assertThat(call("POST", "build_cleanup/numbers", USER, body).statusCode()).isEqualTo(status);
    }

    private HttpResponse<String> delete(int number, String query) {
        // started must equal the build's start in milliseconds, T1 + number * 1000, for the build
        // to be found.
        return call("DELETE", "build_cleanup/app/" + number + "?project=bcp&started=" + (T1 + number * 1000L) + query, USER, null);
    }

    @Test
    void deleteIntoTrashcanAndDryRun() {
        // A dry run lists the artifacts it would delete but leaves both the jar and the build info
        // in place.
        HttpResponse<String> dry = delete(1, "&dryRun=true");
        assertThat(dry.statusCode()).isEqualTo(200);
        assertThat(dry.body()).contains("\"status\":\"SUCCESS\"", "\"deletedArtifacts\":[\"bc-local/app/1.jar\"]");
        assertThat(STORE.resolve("bc-local/app/1.jar")).exists();
        assertThat(STORE.resolve("bcp-build-info/app/1.json")).exists();

        // A normal delete moves the artifact and the build info into auto-trashcan under their own
        // paths.
        assertThat(delete(2, "").statusCode()).isEqualTo(200);
        assertThat(STORE.resolve("bc-local/app/2.jar")).doesNotExist();
        assertThat(STORE.resolve("auto-trashcan/bc-local/app/2.jar")).exists();
        assertThat(STORE.resolve("auto-trashcan/bcp-build-info/app/2.json")).exists();

        // skipTrashcan removes the build info outright, and deleteArtifacts=false keeps the jar
        // where it is.
        assertThat(delete(1, "&deleteArtifacts=false&skipTrashcan=true").statusCode()).isEqualTo(200);
        assertThat(STORE.resolve("bcp-build-info/app/1.json")).doesNotExist();
        assertThat(STORE.resolve("auto-trashcan/bcp-build-info/app/1.json")).doesNotExist();
        assertThat(STORE.resolve("bc-local/app/1.jar")).exists();
    }

    @Test
    void partialDeleteKeepsBuildInfo() {
        // bc-other belongs to no project the user administers
        HttpResponse<String> partial = delete(3, "");
        // 206 with FAILURE_ARTIFACTS means one of the two artifacts was removed. The build info is
        // kept, so the build can still be found and deleted later.
        assertThat(partial.statusCode()).isEqualTo(206);
        assertThat(partial.body()).contains("\"status\":\"FAILURE_ARTIFACTS\",\"totalArtifactsCount\":2,\"deletedArtifactsCount\":1");
        assertThat(STORE.resolve("bc-local/app/3.jar")).doesNotExist();
        assertThat(STORE.resolve("bc-other/app/3.jar")).exists();
        assertThat(STORE.resolve("bcp-build-info/app/3.json")).exists();
        // A second try by the same user answers 500, while admin, who is not held back by
        // bc-other, completes it with 200.
        assertThat(delete(3, "").statusCode()).isEqualTo(500);
        assertThat(call("DELETE", "build_cleanup/app/3?project=bcp&started=" + (T1 + 3000), ADMIN, null).statusCode()).isEqualTo(200);
    }

    @ParameterizedTest
    @CsvSource({"app/1?project=bcp&started=yesterday, 400", "app/1?project=bcp, 400", "app/1?started=1, 400",
            "app/1?project=bcp&started=1, 404", "app/1?project=bcq&started=1, 403"})
    void deleteRejected(String path, int status) {
        assertThat(call("DELETE", "build_cleanup/" + path, USER, null).statusCode()).isEqualTo(status);
    }
}
