/*
 * Exercises the unified-event registration endpoints and the workers' event list over HTTP,
 * signing in as an admin or as a plain user and checking status codes and bodies. Request bodies
 * come from registration(), which names one event with a REPO_KEY filter that includes libs-local.
 * The tests that register something delete it at the end, so other tests do not see those
 * registrations.
 */
package org.talleto.rest.resource.unifiedevent;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class UnifiedEventsAndWorkersTest extends AbstractServerTest {

    private static final String ADMIN = "admin:password";
    private static final String PATH = "v1/unifiedevent/registration";

    private static String registration(String consumer, String url, String event) {
        return "{\"name\":\"" + consumer + "\",\"url\":\"" + url + "\",\"event\":{\"" + event
                + "\":{\"REPO_KEY\":{\"include\":[\"libs-local\"],\"exclude\":[]}}}}";
    }

    @Test
    void registrationIsCreatedUpdatedReadAndDeleted() {
        assertThat(call("POST", PATH, ADMIN, registration("AUDIT", "http://a.test/one", "ARTIFACT_DEPLOYED")).statusCode()).isEqualTo(200);
        // The PUT succeeds only because the POST above created the registration; without one a PUT
        // gives 404, as the next test shows.
        assertThat(call("PUT", PATH, ADMIN, registration("AUDIT", "http://a.test/two", "ARTIFACT_DEPLOYED")).statusCode()).isEqualTo(200);
        HttpResponse<String> read = get(PATH + "/ARTIFACT_DEPLOYED/AUDIT", ADMIN);
        assertThat(read.statusCode()).isEqualTo(200);
        // The read answer carries the URL from the PUT and puts the filters under "filters" rather
        // than under the event name.
        assertThat(read.body()).isEqualTo("{\"name\":\"AUDIT\",\"url\":\"http://a.test/two\","
                + "\"filters\":{\"REPO_KEY\":{\"include\":[\"libs-local\"],\"exclude\":[]}}}");
        // A non-admin user may not read registrations.
        assertThat(get(PATH + "/ARTIFACT_DEPLOYED/AUDIT", "user:password").statusCode()).isEqualTo(403);

        assertThat(call("DELETE", PATH + "/ARTIFACT_DEPLOYED/AUDIT", ADMIN, null).statusCode()).isEqualTo(204);
        assertThat(get(PATH + "/ARTIFACT_DEPLOYED/AUDIT", ADMIN).statusCode()).isEqualTo(404);
        // Deleting a registration that does not exist still answers 204.
        assertThat(call("DELETE", PATH + "/ARTIFACT_DOWNLOADED/AUDIT", ADMIN, null).statusCode()).isEqualTo(204);
    }

    @Test
    void createReplacesAndUpdateNeedsARegistration() {
        assertThat(call("PUT", PATH, ADMIN, registration("WEBHOOK", "http://w.test", "PROPERTY_ADDED")).statusCode()).isEqualTo(404);
        // An empty URL is rejected before anything is stored.
        assertThat(call("POST", PATH, ADMIN, registration("WEBHOOK", "", "PROPERTY_ADDED")).statusCode()).isEqualTo(400);
        call("POST", PATH, ADMIN, registration("WEBHOOK", "http://w.test", "PROPERTY_ADDED"));
        // A second POST for the same consumer with another event replaces the first, so the
        // PROPERTY_ADDED lookup below finds nothing.
        call("POST", PATH, ADMIN, registration("WEBHOOK", "http://w.test", "PROPERTY_DELETED"));
        assertThat(get(PATH + "/PROPERTY_ADDED/WEBHOOK", ADMIN).statusCode()).isEqualTo(404);
        assertThat(get(PATH + "/PROPERTY_DELETED/WEBHOOK", ADMIN).statusCode()).isEqualTo(200);
        call("DELETE", PATH + "/PROPERTY_DELETED/WEBHOOK", ADMIN, null);
    }

    @ParameterizedTest
    @CsvSource({"POST,,override", "PUT,,override", "DELETE,/ARTIFACT_DELETED/WORKER_CLIENT,delete"})
    void workerClientConsumerIsRefused(String method, String path, String verb) {
        // An empty CSV column arrives as null, so POST and PUT send a body to the base path while
        // DELETE targets the event and consumer path with no body.
        HttpResponse<String> response = call(method, PATH + (path == null ? "" : path), ADMIN,
                path == null ? registration("WORKER_CLIENT", "http://w.test", "ARTIFACT_DELETED") : null);
        assertThat(response.statusCode()).isEqualTo(400);
        // The verb column supplies the word the error message must contain for each method.
        assertThat(response.body()).contains("Cannot " + verb + " WorkerClient consumer");
    }

    @Test
    void workerEventsAreTheUnifiedEvents() {
        HttpResponse<String> events = get("v1/workers/events", "user:password");
        assertThat(events.statusCode()).isEqualTo(200);
        assertThat(events.body()).startsWith("[{\"name\":\"ARTIFACT_DEPLOYED\",\"description\":\"An artifact was deployed\"}")
                .contains("\"name\":\"PROPERTY_DELETED\"");
        // With no credentials the list is refused even though any signed-in user may read it.
        assertThat(get("v1/workers/events", null).statusCode()).isEqualTo(403);
    }
}
