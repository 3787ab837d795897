/*
 * Extends the signed-in user with the raw bearer value and its scope strings. SecurityServiceImpl
 * matches these strings exactly in isGrantedByAccessToken.
 */
package org.talleto.security.access;

import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.talleto.security.UserAuthentication;

/**
 * A sign-in with an access token, which carries permission scopes.
 */
@Getter
public class AccessTokenAuthentication extends UserAuthentication {

    private final String token;
    private final List<String> scopes;

    public AccessTokenAuthentication(String username, Set<String> roles, boolean dashboard, String token, List<String> scopes) {
        super(username, roles, dashboard);
        this.token = token;
        this.scopes = scopes;
    }
}
