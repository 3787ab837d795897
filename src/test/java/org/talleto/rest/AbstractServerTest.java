/*
 * Base class for integration tests that run the full Spring Boot application and call it with the
 * JDK HTTP client. The static block builds a temporary home holding an access file before any test
 * instance exists, then points artifactory.home at it; subclasses share that home and may add
 * files under it. Each instance gets the random port injected, builds URLs from it, and sends
 * requests whose credentials string chooses Basic or Bearer auth. Static helpers read JSON bodies,
 * poll conditions and launch extra nodes as separate JVM processes.
 */
package org.talleto.rest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the application once on a random port with a fresh temporary home and calls it over HTTP. Users of
 * {@code etc/access.json}: {@code admin} (admin), {@code user} (user) and {@code dashboard} (user, dashboard), all
 * with password {@code password}; tokens {@code admin-token} and {@code user-token} (scope {@code system:livelogs:r}).
 */
@SpringBootTest(classes = ArtifactoryApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AbstractServerTest {

    /**
     * One temporary directory serves the whole JVM run, and subclasses resolve their own files
     * against it.
     */
    protected static final Path HOME;
    /**
     * A single client, reused both by instance calls and by startNode's liveness polling.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    static {
        try {
            // Besides the users and tokens listed above, the file adds dashadmin (an admin with
            // dashboard access), four projects of which bcp and fstproj have user as admin, and
            // the tokens mpu-token, storage-token and federation-token, each for user with the
            // scope shown.
            HOME = Files.createTempDirectory("artifactory-home");
            Files.createDirectories(HOME.resolve("etc"));
            Files.writeString(HOME.resolve("etc/access.json"), """
                    {"users": [
                      {"name": "admin", "password": "password", "roles": ["admin"]},
                      {"name": "user", "password": "password", "roles": ["user"]},
                      {"name": "dashadmin", "password": "password", "roles": ["admin"], "dashboard": true},
                      {"name": "dashboard", "password": "password", "roles": ["user"], "dashboard": true}],
                     "projects": [
                      {"projectKey": "storproj", "name": "Stored files", "admins": []},
                      {"projectKey": "bcp", "name": "Build cleanup", "admins": ["user"]},
                      {"projectKey": "bcq", "name": "Other builds", "admins": []},
                      {"projectKey": "fstproj", "name": "Federation status", "admins": ["user"]}],
                     "tokens": [
                      {"value": "mpu-token", "user": "user", "scopes": ["internal:mpu:x"]},
                      {"value": "admin-token", "user": "admin", "scopes": []},
                      {"value": "user-token", "user": "user", "scopes": ["system:livelogs:r"]},
                      {"value": "storage-token", "user": "user", "scopes": ["system:info/storage:r"]},
                      {"value": "federation-token", "user": "user", "scopes": ["internal:federated-repo/full-sync-system-repo:w"]}]}
                    """);
        } catch (IOException e) {
            // A failure here aborts class initialization, so no test of the class can run.
            throw new UncheckedIOException(e);
        }
        // Set only after the files exist, so the application reads a complete home.
        System.setProperty("artifactory.home", HOME.toString());
    }

    @LocalServerPort
    protected int port;

    protected String apiUrl(String path) {
        return "http://localhost:" + port + "/artifactory/api/" + path;
    }

    /**
     * @param credentials {@code user:password} for Basic, {@code bearer:<token>} for Bearer, or null
     */
    protected HttpResponse<String> call(String method, String path, String credentials, String jsonBody) {
        // Any method name is accepted. A null body sends no body and no Content-Type, so GET and
        // HEAD go out bare.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl(path)))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) {
            request.header("Content-Type", "application/json");
        }
        return send(request, credentials);
    }

    /**
     * Sends the request with the credentials of {@link #call}.
     */
    protected HttpResponse<String> send(HttpRequest.Builder request, String credentials) {
        // The prefix bearer: is 7 characters long, so bearer:user-token sends Bearer user-token;
        // any other string is Base64-encoded whole, as user:password.
        if (credentials != null && credentials.startsWith("bearer:")) {
            request.header("Authorization", "Bearer " + credentials.substring(7));
        } else if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers up the stack still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    protected HttpResponse<String> get(String path, String credentials) {
        return call("GET", path, credentials, null);
    }

    /**
     * @return the body of the response, which must have the status, as JSON
     */
    protected static JsonNode json(HttpResponse<String> response, int status) {
        // The body serves as the assertion's description, so a wrong status shows what the server
        // answered.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        try {
            return JSON.readTree(response.body());
        } catch (Exception e) {
            // A non-JSON body fails the test with the status and body rather than a bare parse
            // error.
            throw new AssertionError(response.statusCode() + " " + response.body(), e);
        }
    }

    /**
     * Checks the condition every 100 ms until it holds, for up to a minute, then asserts it.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Runs at most 600 checks 100 ms apart, which is about a minute plus the time the
        // condition takes, and stops early once the condition holds.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // Evaluates the condition one more time, so it must be safe to call repeatedly, and a
        // success on the last check still passes.
        assertThat(condition.call()).isTrue();
    }

    /**
     * Starts another node of this program in a second process, with its own home and settings ({@code name=value},
     * for {@code artifactory.<name>}), and waits until it is live. Its output goes to {@code out.log} of its home.
     */
    protected static Node startNode(Path home, String... settings) throws Exception {
        int nodePort;
        // Binds port 0 to get a free port from the OS, then closes the socket so the child process
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            nodePort = socket.getLocalPort();
        }
        // Uses the same java executable and class path as this JVM, with the heap capped at 256
        // MB. Each setting becomes a system property; for example, offline=true gives
        // -Dartifactory.offline=true.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Xmx256m", "-cp", System.getProperty("java.class.path"), "-Dartifactory.home=" + home));
        for (String setting : settings) {
            command.add("-Dartifactory." + setting);
        }
        command.addAll(List.of(ArtifactoryApplication.class.getName(), "--server.port=" + nodePort));
        // Standard error is merged into standard output, so both end up in out.log.
        Node node = new Node(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(home.resolve("out.log").toFile()).start(), nodePort);
        HttpRequest liveness = HttpRequest.newBuilder(URI.create(node.baseUrl() + "/api/v1/system/liveness")).build();
        // Polls up to 1200 times, 100 ms apart, for about two minutes. A refused connection and a
        // non-200 status both mean keep waiting.
        for (int i = 0; i < 1200; i++) {
            try {
                if (CLIENT.send(liveness, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    return node;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        // A node that never became live is stopped before the failure is thrown, so its process
        // does not outlive the test.
        node.stop();
        throw new IllegalStateException("The node did not start, see " + home.resolve("out.log"));
    }

    protected record Node(Process process, int port) {
        public String baseUrl() {
            return "http://localhost:" + port + "/artifactory";
        }

        public void stop() throws InterruptedException {
            // destroy asks the process to end and waitFor blocks until it has, so the node's port
            // is free when this returns.
            process.destroy();
            process.waitFor();
        }
    }
}
