/*
 * Rejects every request with AuthorizationRestException while the application context reports
 * offline.
 */
package org.talleto.rest.filter;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;

import org.talleto.api.context.ContextHelper;
import org.talleto.rest.exception.AuthorizationRestException;

public class OfflineRestFilter implements ContainerRequestFilter {
    @Context
    HttpServletResponse response;

    @Override
    public void filter(ContainerRequestContext containerRequest) {
        // Throwing here stops the request before it reaches the resource.
        if (ContextHelper.get().isOffline()) {
            throw new AuthorizationRestException();
        }
    }
}
