/*
 * Checks that the licence-check endpoints of both replication features answer admins with 503 and
 * the text "No license is installed", and refuse plain users with 403. It also shows how sign-in
 * treats passwords and bearer tokens before that role check is reached.
 */
package org.talleto.rest.resource.replicator;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class LicenceCheckAndSignInTest extends AbstractServerTest {

    @ParameterizedTest
    @ValueSource(strings = {"p2p", "pdn"})
    void licenceChecksAnswerNoLicenceToAdminsOnly(String feature) {
        HttpResponse<String> admin = get(feature + "/license/check", "admin:password");
        assertThat(admin.statusCode()).isEqualTo(503);
        assertThat(admin.body()).isEqualTo("No license is installed");
        assertThat(get(feature + "/license/check", "user:password").statusCode()).isEqualTo(403);
    }

    @Test
    void signInChecksPasswordsAndTokens() {
        assertThat(get("p2p/license/check", "admin:wrong").statusCode()).isEqualTo(401);
        assertThat(get("p2p/license/check", "nobody:password").statusCode()).isEqualTo(401);
        // A known admin bearer token passes sign-in just as the admin password does, so it reaches
        // the same 503 answer. An unknown token fails with 401.
        assertThat(get("p2p/license/check", "bearer:admin-token").statusCode()).isEqualTo(503);
        assertThat(get("p2p/license/check", "bearer:user-token").statusCode()).isEqualTo(403);
        assertThat(get("p2p/license/check", "bearer:unknown").statusCode()).isEqualTo(401);
        // With no credentials at all the answer is 403, the same as for a signed-in non-admin, not
        // the 401 given for a wrong password or an unknown user.
        assertThat(get("p2p/license/check", null).statusCode()).isEqualTo(403);
    }
}
