/*
 * Runs early in the filter chain and turns the Authorization header into a UserAuthentication
 * through AccessService. It publishes that result for the rest of the request in three places: a
 * request attribute, the AuthenticationHelper thread-local, and a wrapped request whose principal
 * and role checks read it. The thread-local is cleared once the chain returns.
 */
package org.talleto.security;

import java.io.IOException;
import java.security.Principal;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;

/**
 * Signs in each request with its {@code Basic} or {@code Bearer} Authorization header. Wrong credentials are 401; a
 * request without the header goes on with no authentication. The roles reach JAX-RS through the request's
 * {@code isUserInRole}.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
@RequiredArgsConstructor
public class AuthenticationFilter extends OncePerRequestFilter {

    private final AccessService accessService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // AccessService handles both schemes. A null result while a header is present means the
        // credentials were rejected.
        UserAuthentication authentication = header == null ? null : accessService.authenticate(header);
        if (header != null && authentication == null) {
            // The chain is never called for a rejected header, so nothing downstream runs. The
            // challenge header invites a Basic retry.
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Artifactory\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("text/plain");
            response.getWriter().write("Bad credentials");
            return;
        }
        request.setAttribute(UserAuthentication.class.getName(), authentication);
        AuthenticationHelper.setAuthentication(authentication);
        try {
            // Anonymous requests pass through unwrapped, so the container's own principal and role
            // answers apply to them.
            chain.doFilter(authentication == null ? request : new AuthenticatedRequest(request, authentication), response);
        } finally {
            // Cleared in finally, so a pooled thread does not carry this user into its next
            // request, even when the chain throws.
            AuthenticationHelper.setAuthentication(null);
        }
    }

    private static class AuthenticatedRequest extends HttpServletRequestWrapper {
        private final UserAuthentication authentication;

        AuthenticatedRequest(HttpServletRequest request, UserAuthentication authentication) {
            super(request);
            this.authentication = authentication;
        }

        @Override
        public Principal getUserPrincipal() {
            return authentication;
        }

        @Override
        public String getRemoteUser() {
            return authentication.getUsername();
        }

        @Override
        public boolean isUserInRole(String role) {
            // Role checks test exact membership in the authentication's role collection.
            return authentication.getRoles().contains(role);
        }

        @Override
        public String getAuthType() {
            // Access-token authentications report Bearer; all others report the servlet BASIC_AUTH
            // constant.
            return authentication instanceof AccessTokenAuthentication ? "Bearer" : BASIC_AUTH;
        }
    }
}
