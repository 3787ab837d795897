package org.talleto.api.security;

import org.jfrog.access.common.PermissionScope;

public interface AuthorizationService {

    /**
     * @return whether the current request's access token carries the scope
     */
    boolean isGrantedByAccessToken(PermissionScope scope);
}
