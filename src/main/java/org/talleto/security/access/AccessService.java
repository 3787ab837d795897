package org.talleto.security.access;

import org.jfrog.access.client.AccessClient;
import org.talleto.security.UserAuthentication;

/**
 * The access server: users, projects and tokens.
 */
public interface AccessService {

    void setSubscriptionTypeOnAccess();

    AccessClient getAccessClient();

    /**
     * @param authorizationHeader a {@code Basic} or {@code Bearer} Authorization header
     * @return the authentication, null when the credentials are wrong or of another scheme
     */
    UserAuthentication authenticate(String authorizationHeader);
}
