/*
 * Runs requests through the application's filter chain against resources declared in this class.
 * It covers permission scopes and roles, the current activity record, offline mode, disabled APIs,
 * and metadata responses with their Cache-Control header and filtered JSON. Each behaviour is
 * switched by an artifactory system property that is set inside the test and cleared after it; a
 * property set while the server runs takes effect on the next request. One test starts a second
 * application to check that Tomcat metrics exist only when enabled.
 */
package org.talleto.rest.filter;

import com.fasterxml.jackson.annotation.JsonFilter;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.http.HttpResponse;

import org.jfrog.common.config.metadata.MetadataResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.talleto.activity.ActivityDetails;
import org.talleto.activity.CurrentActivity;
import org.talleto.common.ConstantValues;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.AbstractServerTest;
import org.talleto.rest.ArtifactoryApplication;
import org.talleto.rest.common.DisabledApi;
import org.talleto.rest.servlet.TomcatMetricsConfiguration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class RequestPipelineTest extends AbstractServerTest {

    @Autowired
    private ApplicationContext applicationContext;

    @AfterEach
    void reset() {
        // Cleared after every test so that a switched setting does not leak into the next one.
        System.clearProperty("artifactory.aol");
        System.clearProperty("artifactory.offline");
        System.clearProperty("artifactory.federatedForceLoadFederatedProviderV2ForTestDefault");
        System.clearProperty("artifactory.metadataCacheControlHeaderSeconds");
    }

    /**
     * On scoped/1, a token gets through by its scope even with only the user role, an admin gets
     * through by role, and a dashboard user gets through only when aol is true. On open/mpu, only
     * mpu-token and a dashboard user under aol get through, and admin is refused.
     */
    @ParameterizedTest
    @CsvSource({"scoped/1, bearer:user-token, false, 200", "scoped/1, bearer:mpu-token, false, 403",
            "scoped/1, admin:password, false, 200",
            "scoped/1, dashboard:password, false, 403", "scoped/1, dashboard:password, true, 200",
            "open/mpu, bearer:mpu-token, false, 200", "open/mpu, bearer:user-token, false, 403",
            "open/mpu, admin:password, false, 403", "open/mpu, dashboard:password, true, 200"})
    void permissionScopesGrantTokensThatCarryThem(String path, String credentials, String aol, int status) {
        System.setProperty("artifactory.aol", aol);
        assertThat(get("pipe/" + path, credentials).statusCode()).isEqualTo(status);
    }

    @Test
    void currentActivityHoldsPatternAndDetails() {
        // The activity name is the route template including the context path, and the method's
        // download group replaces the class's manage group.
        assertThat(get("pipe/scoped/42", "admin:password").body())
                .isEqualTo("/artifactory/api/pipe/scoped/{id} download _test");
    }

    @Test
    void offlineRefusesRequestsButNotProbes() {
        System.setProperty("artifactory.offline", "true");
        // While offline, both authenticated and anonymous API calls get 401 and readiness reports
        // 503, but preStop still answers 200.
        assertThat(get("pipe/open/mpu", "bearer:mpu-token").statusCode()).isEqualTo(401);
        assertThat(get("system/logs/config", null).statusCode()).isEqualTo(401);
        assertThat(get("v1/system/readiness?noCache=true", null).statusCode()).isEqualTo(503);
        assertThat(get("v1/system/preStop", null).statusCode()).isEqualTo(200);
    }

    @Test
    void disabledApiAnswersGoneWhileItsFlagIsOn() {
        assertThat(get("pipe/open/disabled", null).body()).isEqualTo("ran");
        // Set after the server is already running, which shows the flag is read on each request.
        System.setProperty("artifactory.federatedForceLoadFederatedProviderV2ForTestDefault", "true");
        HttpResponse<String> gone = get("pipe/open/disabled", null);
        assertThat(gone.statusCode()).isEqualTo(410);
        assertThat(gone.headers().firstValue("Content-Type")).hasValue("text/plain");
        // The 410 answer carries the annotation's message as plain text.
        assertThat(gone.body()).isEqualTo("This API is gone");
    }

    @Test
    void metadataAndFilteredJsonResponses() {
        HttpResponse<String> ok = get("pipe/open/metadata/200", null);
        // With no setting, a successful metadata response gets max-age=300.
        assertThat(ok.headers().firstValue("Cache-Control")).hasValue("max-age=300");
        // Only the record's name and size appear. Jackson can serialise a @JsonFilter type only
        // when a filter is registered under typeSpecificFilter, so the pipeline must supply one.
        assertThat(ok.body()).isEqualTo("{\"name\":\"meta\",\"size\":2}");
        // An error status gets no Cache-Control header.
        assertThat(get("pipe/open/metadata/404", null).headers().firstValue("Cache-Control")).isEmpty();
    }

    /**
     * In these rows, 0 gives no-store, a positive value gives max-age even for a redirect, and -1,
     * HEAD and 500 give no header. An empty last column reaches the test as null.
     */
    @ParameterizedTest
    @CsvSource({"0, GET, 200, no-store", "60, GET, 302, max-age=60", "-1, GET, 200,", "60, HEAD, 200,", "60, GET, 500,"})
    void metadataCacheControlFollowsSetting(String seconds, String method, int status, String expected) throws Exception {
        System.setProperty("artifactory.metadataCacheControlHeaderSeconds", seconds);
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getMethod()).thenReturn(method);
        ContainerResponseContext response = mock(ContainerResponseContext.class);
        when(response.getStatus()).thenReturn(status);
        // The filter looks for @MetadataResponse among the entity annotations, so the mocked
        // response returns those of OpenResource.metadata.
        when(response.getEntityAnnotations()).thenReturn(OpenResource.class.getMethod("metadata", int.class).getAnnotations());
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        when(response.getHeaders()).thenReturn(headers);
        // The filter is called directly, outside any request, and reads the setting at this
        // moment.
        new MetadataResponseFilter().filter(request, response);
        assertThat(headers.getFirst("Cache-Control")).isEqualTo(expected);
    }

    @Test
    void tomcatMetricsAreBoundOnlyWhenEnabled() {
        // The running test application was started without metrics, so the configuration bean is
        // absent.
        assertThat(applicationContext.getBeansOfType(TomcatMetricsConfiguration.class)).isEmpty();
        ArtifactoryContext shared = ContextHelper.get();
        // Port 0 lets the second application pick a free port alongside the running one.
        try (ConfigurableApplicationContext metrics = SpringApplication.run(ArtifactoryApplication.class,
                "--server.port=0", "--artifactory.metrics.enabled=true")) {
            assertThat(metrics.getBean(MeterRegistry.class).find("tomcat.sessions.active.current").gauge()).isNotNull();
        } finally {
            // ContextHelper holds one shared context, so the test context is put back for later
            // tests whatever the second run stored there.
            ContextHelper.set(shared);
        }
    }

    /**
     * Access needs the admin role or a token carrying system:livelogs:r. The class's manage group
     * applies to any method without its own ActivityDetails.
     */
    @Path("pipe/scoped")
    @RolesAllowed("admin")
    @AllowedPermissionScope("system:livelogs:r")
    @ActivityDetails(group = "manage")
    public static class ScopedResource {
        @GET
        @Path("{id}")
        @ActivityDetails(group = "download", customPackageType = "_test")
        public String activity() {
            // Returns the three activity values the filter set for this request.
            return String.join(" ", CurrentActivity.NAME.get(), CurrentActivity.GROUP.get(), CurrentActivity.PACKAGE_TYPE.get());
        }
    }

    @Path("pipe/open")
    public static class OpenResource {
        /**
         * This method has no role, only the scope, so an admin without that scope gets 403.
         */
        @GET
        @Path("mpu")
        @AllowedPermissionScope("internal:mpu:x")
        public String mpu() {
            return "ok";
        }

        /**
         * Runs normally until the named ConstantValues flag is true, then answers 410 with the
         * message.
         */
        @GET
        @Path("disabled")
        @DisabledApi(disabledWhen = ConstantValues.federatedForceLoadFederatedProviderV2ForTestDefault, responseMessage = "This API is gone")
        public String disabled() {
            return "ran";
        }

        @GET
        @Path("metadata/{status}")
        @Produces("application/json")
        @MetadataResponse
        public Response metadata(@PathParam("status") int status) {
            // The status comes from the path so a test can check both success and error handling.
            return Response.status(status).entity(new Filtered("meta", 2)).build();
        }
    }

    /**
     * The filter id must match one the JSON writer knows, or serialisation fails.
     */
    @JsonFilter("typeSpecificFilter")
    public record Filtered(String name, int size) {
    }
}
