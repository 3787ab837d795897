/*
 * Drives the package cleanup policy endpoints as admin: create by POST, list and read by GET,
 * replace by PUT and remove by DELETE, with the key given both in the path and in the body. Each
 * request body comes from one template for project proj1 and repository libs-local, and only the
 * key, description and search criteria change. removePolicies empties the stored policies after
 * each test, so keys can be reused across tests.
 */
package org.talleto.rest.resource.cleanup;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class CleanupPackagePolicyTest extends AbstractServerTest {

    private static final String PATH = "cleanup-ui/packages/policies/";
    private static final String ADMIN = "admin:password";

    @Autowired
    private CentralConfigService centralConfigService;

    @AfterEach
    void removePolicies() {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.getPackageCleanupPolicies().clear();
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    /**
     * criteria is pasted raw into searchCriteria after the repos entry, so it must be one or more
     * JSON members without a leading comma.
     */
    private static String policy(String key, String description, String criteria) {
        return """
                {"key": "%s", "description": "%s", "cronExp": "0 0 2 * * ?", "projectKey": "proj1",
                 "enabled": true, "searchCriteria": {"repos": ["libs-local"], %s}}
                """.formatted(key, description, criteria);
    }

    private HttpResponse<String> create(String key) {
        return call("POST", PATH + key, ADMIN, policy(key, "old", "\"createdBeforeInMonths\": 6"));
    }

    @Test
    void policiesAreStoredListedReplacedAndRemoved() throws IOException {
        HttpResponse<String> created = create("pc-a");
        assertThat(created.statusCode()).isEqualTo(201);
        // Fields left out of the request come back filled in: itemType package, all versions
        // included through **, none excluded, and all stages included.
        assertThat(created.body()).contains("\"key\":\"pc-a\"", "\"itemType\":\"package\"",
                "\"includedPackageVersions\":[\"**\"]", "\"excludedPackageVersions\":[]", "\"includeAllStages\":true");
        // The new policy is written into etc/config.json under the server home.
        assertThat(Files.readString(HOME.resolve("etc/config.json"))).contains("pc-a");

        create("pc-b");
        assertThat(get(PATH, ADMIN).body()).contains("\"key\":\"pc-a\"", "\"key\":\"pc-b\"");
        HttpResponse<String> one = get(PATH + "pc-b", ADMIN);
        assertThat(one.statusCode()).isEqualTo(200);
        assertThat(one.body()).contains("\"key\":\"pc-b\"", "\"createdBeforeInMonths\":6");

        HttpResponse<String> updated = call("PUT", PATH + "pc-a", ADMIN,
                policy("pc-a", "new", "\"keepLastNVersions\": 3"));
        assertThat(updated.statusCode()).isEqualTo(200);
        // PUT replaces the whole criteria: the months setting from the create is not kept and
        // comes back null.
        assertThat(updated.body()).contains("\"description\":\"new\"", "\"keepLastNVersions\":3",
                "\"createdBeforeInMonths\":null");
        assertThat(get(PATH + "pc-a", ADMIN).body()).contains("\"description\":\"new\"");

        HttpResponse<String> deleted = call("DELETE", PATH + "pc-a", ADMIN, null);
        assertThat(deleted.statusCode()).isEqualTo(200);
        assertThat(deleted.body()).contains("Package Cleanup Policy pc-a was deleted successfully.");
        assertThat(get(PATH + "pc-a", ADMIN).statusCode()).isEqualTo(404);
    }

    @Test
    void createRefusesStoredKey() {
        create("pc-twice");
        // The first create is not checked. The second must find the key already stored and answer
        // 409.
        assertThat(create("pc-twice").statusCode()).isEqualTo(409);
    }

    @ParameterizedTest
    @CsvSource({"GET", "PUT", "DELETE"})
    void unknownKeyIsNotFound(String method) {
        // Only PUT needs a body. GET and DELETE send none, and all three answer 404 naming the
        // missing key.
        String body = method.equals("PUT") ? policy("pc-none", "", "\"createdBeforeInDays\": 1") : null;
        HttpResponse<String> response = call(method, PATH + "pc-none", ADMIN, body);
        assertThat(response.statusCode()).isEqualTo(404);
        assertThat(response.body()).contains("pc-none not found");
    }

    /**
     * Rows: a body key differing from the path key on POST or PUT, a description one character
     * over the 256 limit, a downloaded-before setting combined with keepLastNVersions, and a
     * fractional day count.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "POST | other | short | \"createdBeforeInDays\": 1 | differs from the policy key",
            "PUT | other | short | \"createdBeforeInDays\": 1 | differs from the policy key",
            "POST | pc-bad | LONG | \"createdBeforeInDays\": 1 | no more than 256 characters",
            "POST | pc-bad | short | \"lastDownloadedBeforeInMonths\": 2, \"keepLastNVersions\": 1 | Packages Not Downloaded Since",
            "POST | pc-bad | short | \"createdBeforeInDays\": 1.5 | Expected a whole number"})
    void invalidRequestIsRefused(String method, String bodyKey, String description, String criteria, String message) {
        // LONG stands for a 257-character description, one past the limit.
        String text = description.equals("LONG") ? "x".repeat(257) : description;
        HttpResponse<String> response = call(method, PATH + "pc-bad", ADMIN, policy(bodyKey, text, criteria));
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains(message);
    }
}
