/*
 * Gives access-token callers a way into endpoints marked with AllowedPermissionScope by
 * registering a request filter on each such resource method. configure reads the annotation,
 * parses its scope strings once at registration, and hands them to a PermissionScopeFilter
 * together with a flag saying whether failure must end the request with 403. At request time the
 * filter grants access if the current authentication is an access token holding any listed scope,
 * or if aolService reports a dashboard user. On success it swaps in AllRolesAuthenticator, whose
 * isUserInRole returns true for every role, so role checks that run later pass.
 */
package org.talleto.rest.filter;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.aol.AolService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.access.AccessTokenAuthentication;
import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.common.ArgUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Provider
public class AllowedPermissionScopeDynamicFeature implements DynamicFeature {
    private static final Class<AllowedPermissionScope> ANNOTATION_CLASS = AllowedPermissionScope.class;

    private final AuthorizationService authorizationService;
    private final SecurityService securityService;
    private final AolService aolService;

    @Autowired
    public AllowedPermissionScopeDynamicFeature(AuthorizationService authorizationService, SecurityService securityService, AolService aolService) {
        this.authorizationService = authorizationService;
        this.securityService = securityService;
        this.aolService = aolService;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // The one wrapper answers both the scope annotation lookup and the RolesAllowed check
        // further down.
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());

        AllowedPermissionScope allowedPermissionScope = null;
        // Method has priority over class
        if (am.isAnnotationPresent(ANNOTATION_CLASS)) {
            allowedPermissionScope = am.getAnnotation(ANNOTATION_CLASS);
        } else if (resourceInfo.getResourceClass().isAnnotationPresent(ANNOTATION_CLASS)) {
            allowedPermissionScope = resourceInfo.getResourceClass().getAnnotation(ANNOTATION_CLASS);
        }
        // With no annotation on either method or class nothing is registered, and the endpoint
        // keeps its normal authorization.
        if (allowedPermissionScope != null) {
            // we need to abort only if the endpoint does not have RolesAllowed
            List<PermissionScope> permissionScopes = extractPermissionScopes(allowedPermissionScope);
            // The abort flag is true only when neither method nor class has RolesAllowed;
            // otherwise a failed scope check lets the request continue so the roles check can
            // still admit it.
            context.register(new PermissionScopeFilter(authorizationService,
                    securityService,
                    permissionScopes,
                    !am.isAnnotationPresent(RolesAllowed.class) && !resourceInfo.getResourceClass().isAnnotationPresent(RolesAllowed.class),
                    aolService));
        }
    }

    /**
     * A non-blank value wins and yields one scope; otherwise every entry of scopes is parsed in
     * order, so scopes {"a","b"} gives two. A parse failure is logged and rethrown, which happens
     * inside configure at registration rather than on a request.
     */
    private List<PermissionScope> extractPermissionScopes(@Nonnull AllowedPermissionScope allowedPermissionScope) {
        String scope = allowedPermissionScope.value();
        String[] allowedScopes = allowedPermissionScope.scopes();
        validateScopeAttributes(scope, allowedScopes);

        List<String> scopeStrings = new ArrayList<>();
        if (!scope.isBlank()) {
            scopeStrings.add(scope);
        } else {
            scopeStrings.addAll(Arrays.asList(allowedScopes));
        }

        List<PermissionScope> scopes = new ArrayList<>();
        for (String permissionScopeString : scopeStrings) {
            try {
                scopes.add(PermissionScope.parse(permissionScopeString));
            } catch (Exception e) {
                //Consider a log message and rethrow
                log.error("Failed to parse permission scope: '{}'. {}", permissionScopeString, e.getMessage());
                throw e;
            }
        }
        return scopes;
    }

    /**
     * Exactly one attribute must be set, and a blank value such as "  " counts as unset: value="a"
     * with scopes={"b"} fails, as do both left at their defaults.
     */
    private void validateScopeAttributes(String scope, String[] allowedScopes) {
        if (!scope.isBlank() && allowedScopes.length > 0) {
            throw new IllegalArgumentException("You can use either 'value' or 'scopes' attribute, not both");
        }
        if (scope.isBlank() && allowedScopes.length == 0) {
            throw new IllegalArgumentException("You must specify either 'value' or 'scopes' attribute");
        }
    }

    /**
     * Request filters with lower priority values run first, so this one sets the security context
     * before authorization-priority filters read it.
     */
    @Priority(Priorities.AUTHORIZATION - 100)
    @VisibleForTesting
    static class PermissionScopeFilter implements ContainerRequestFilter {
        private final AuthorizationService authorizationService;
        private final SecurityService securityService;
        private final List<PermissionScope> permissionScopes;
        /**
         * When false, a request that fails the scope and dashboard checks passes through
         * untouched.
         */
        private final boolean shouldAbortNotAuthorized;
        private final AolService aolService;

        @VisibleForTesting
        PermissionScopeFilter(AuthorizationService authorizationService,
                              SecurityService securityService,
                              List<PermissionScope> permissionScopes,
                              boolean shouldAbortNotAuthorized, AolService aolService) {
            this.authorizationService = ArgUtils.requireNonNull(authorizationService, "authorizationService is required for the filter");
            this.securityService = ArgUtils.requireNonNull(securityService, "securityService is required for the filter");
            this.permissionScopes = ArgUtils.requireNonNull(permissionScopes, "permission scope is required for the filter");
            this.shouldAbortNotAuthorized = shouldAbortNotAuthorized;
            this.aolService = aolService;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) throws IOException {
            // The token check runs first and the dashboard check only when it fails; either one
            // installs a context named after the current username.
            if (isPermissionGranted() || isDashboardUser()) {
                // also change the security context with the new username from authentication
                requestContext.setSecurityContext(new AllRolesAuthenticator(securityService.currentUsername()));
            } else if (shouldAbortNotAuthorized) {
                // The 403 response has no entity.
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        private boolean isDashboardUser() {
            // Both conditions must hold; the dashboard flag is ignored when isAol() is false.
            return aolService.isAol() && aolService.isDashboardUser();
        }

        private boolean isPermissionGranted() {
            boolean hasAccessTokenPrincipal = AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication;
            // Any other kind of authentication is denied here, whatever scopes the list holds.
            if (!hasAccessTokenPrincipal) {
                return false;
            }

            // One matching scope is enough, and an empty list never grants.
            for (PermissionScope permissionScope : permissionScopes) {
                if (authorizationService.isGrantedByAccessToken(permissionScope)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A SecurityContext that reports a fixed principal and accepts every role.
     */
    @VisibleForTesting
    static class AllRolesAuthenticator implements SecurityContext {
        private final Principal principal;

        @VisibleForTesting
        AllRolesAuthenticator(String name) {
            // The name is captured when the filter builds this context, so later calls always
            // return that username.
            this.principal = () -> name;
        }

        @Override
        public Principal getUserPrincipal() {
            return principal;
        }

        @Override
        public boolean isUserInRole(String role) {
            return true;
        }

        @Override
        public boolean isSecure() {
            // Reports false whatever transport the request actually used.
            return false;
        }

        @Override
        public String getAuthenticationScheme() {
            // Always reports BASIC_AUTH, even when the caller authenticated with an access token.
            return SecurityContext.BASIC_AUTH;
        }
    }
}
