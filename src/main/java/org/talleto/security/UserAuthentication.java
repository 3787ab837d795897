package org.talleto.security;

import java.security.Principal;
import java.util.Set;

import lombok.Getter;

/**
 * The signed-in user of the current request: name, roles ({@code admin}, {@code user}, {@code ha}) and whether it
 * is a SaaS dashboard user.
 */
@Getter
public class UserAuthentication implements Principal {

    public static final UserAuthentication SYSTEM = new UserAuthentication("_system", Set.of("admin"), false);

    private final String username;
    private final Set<String> roles;
    private final boolean dashboard;

    public UserAuthentication(String username, Set<String> roles, boolean dashboard) {
        this.username = username;
        this.roles = roles;
        this.dashboard = dashboard;
    }

    @Override
    public String getName() {
        return username;
    }
}
