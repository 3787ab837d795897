/*
 * Tests request shadowing: once it is enabled for a package type, a package API request is
 * replayed asynchronously on a twin route under shadow/, using ShadowResponseFilter's executor.
 * The nested ShadowPackageApi serves that twin route and records each replay it receives in
 * REPLAYED. It answers with the status taken from its path, so a test can make a replay succeed or
 * fail. Settings come from system properties and from etc/artifactory.system.properties in the
 * shared home, and both are removed after each test.
 */
package org.talleto.rest.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.talleto.rest.AbstractServerTest;
import org.talleto.rest.servlet.ShadowModelBinder;

import static org.assertj.core.api.Assertions.assertThat;

class ShadowingTest extends AbstractServerTest {

    /**
     * Static so that the resource instances Jersey creates can reach it; it is not cleared between
     * tests.
     */
    private static final BlockingQueue<String> REPLAYED = new LinkedBlockingQueue<>();
    private static final java.nio.file.Path PROPERTIES = HOME.resolve("etc/artifactory.system.properties");

    @Autowired
    private ShadowResponseFilter filter;
    @Autowired
    private ApplicationContext applicationContext;

    @AfterEach
    void reset() throws Exception {
        // Removes every switch the tests set, so the next test starts with these settings unset
        // and with no properties file.
        System.clearProperty("artifactory.shadowingEnabled");
        System.clearProperty("artifactory.shadowingProbabilityFactor");
        Files.deleteIfExists(PROPERTIES);
    }

    @Test
    void packageApiReadsAreReplayedOnTheShadowRouteUntilItFails() throws Exception {
        get("shadowtest/repo/200", "admin:password");
        // Switches shadowing on for the shadowtest package type only after the first GET has been
        // sent.
        Files.writeString(PROPERTIES, "shadowing.shadowtest=true\n");
        call("POST", "shadowtest/repo/200", "admin:password", null);
        call("HEAD", "shadowtest/repo/200", "user:password", null);
        // The first replay is the HEAD, so neither the earlier GET nor the POST was replayed ahead
        // of it. The replay keeps the method and the caller's user; HEAD reaches the shadow GET
        // method through JAX-RS's HEAD fallback.
        assertThat(REPLAYED.poll(10, TimeUnit.SECONDS)).isEqualTo("HEAD 200 user");
        get("shadowtest/repo/501", "admin:password");
        // The shadow route answers 501 here, which makes this a failed replay.
        assertThat(REPLAYED.poll(10, TimeUnit.SECONDS)).isEqualTo("GET 501 admin");
        // Waiting for an empty task on the filter's executor acts as a barrier before the queue is
        // checked.
        filter.getExecutorService().submit(() -> { }).get();
        get("shadowtest/repo/200", "admin:password");
        filter.getExecutorService().submit(() -> { }).get();
        // After the failed replay, a GET that was replayed before is no longer replayed.
        assertThat(REPLAYED).isEmpty();
    }

    @Test
    void everyNthEligibleRequestIsShadowed() {
        System.setProperty("artifactory.shadowingProbabilityFactor", "3");
        // With a factor of 3, every third call returns true, so the 3rd and 6th of six calls do.
        assertThat(IntStream.range(0, 6).mapToObj(i -> filter.isTimeToShadow()))
                .containsExactly(false, false, true, false, false, true);
    }

    @Test
    void shadowingMountsTwinsOfPackageRoutes() throws Exception {
        // A hand-built model with a two-segment package route and a files route that takes two
        // segments after files.
        Resource.Builder api = Resource.builder("api");
        api.addChildResource("{packageType}/{context}").addMethod("GET").handledBy(context -> "package");
        api.addChildResource("files/{a}/{b}").addMethod("GET").handledBy(context -> "files");
        ResourceConfig application = new ResourceConfig().registerResources(api.build()).register(new ShadowModelBinder())
                .property("contextConfig", applicationContext);

        // Without shadowing there is no twin, and shadow/npm/x has three segments, so
        // {packageType}/{context} cannot match it.
        assertThat(status(new ApplicationHandler(application), "api/shadow/npm/x")).isEqualTo(404);
        System.setProperty("artifactory.shadowingEnabled", "true");
        // A new handler is needed because Jersey builds its runtime model, twins included, when
        // the handler is created.
        ApplicationHandler shadowing = new ApplicationHandler(application);
        assertThat(status(shadowing, "api/shadow/npm/x")).isEqualTo(200);
        // The original route still answers alongside its twin.
        assertThat(status(shadowing, "api/npm/x")).isEqualTo(200);
        // The files route gets no twin.
        assertThat(status(shadowing, "api/shadow/files/1/2")).isEqualTo(404);
    }

    private static int status(ApplicationHandler handler, String path) throws Exception {
        // Runs the request in-process against the handler and waits for the response, without any
        // server or socket.
        return handler.apply(new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/" + path),
                "GET", null, new MapPropertiesDelegate(), null)).get().getStatus();
    }

    @Path("shadowtest/{repoKey}/{status}")
    public static class PackageApi {
        @GET
        public String get() {
            return "ok";
        }

        @POST
        public String post() {
            return "ok";
        }
    }

    @Path("shadow/shadowtest/{repoKey}/{status}")
    public static class ShadowPackageApi {
        @Context
        private HttpServletRequest request;

        @GET
        public Response get(@PathParam("status") int status) {
            // Records the method, the status from the path and the authenticated user, for example
            // HEAD 200 user.
            REPLAYED.add(String.join(" ", request.getMethod(), "" + status, request.getRemoteUser()));
            return Response.status(status).build();
        }

        @POST
        public Response post(@PathParam("status") int status) {
            // Delegates so that a POST replay is recorded the same way, under its own method name.
            return get(status);
        }
    }
}
