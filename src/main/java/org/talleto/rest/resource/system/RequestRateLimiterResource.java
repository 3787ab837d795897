/*
 * Registers an admin-only JAX-RS resource at v1/system/request_rate_limiter that reuses
 * RateLimiterResource, supplying the request rate limiter configuration service and a display
 * name.
 */
package org.talleto.rest.resource.system;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Path;

import org.talleto.throtlling.rrl.service.RequestRateLimiterConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("v1/system/request_rate_limiter")
@RolesAllowed("admin")
public class RequestRateLimiterResource extends RateLimiterResource {
    static final String RRL_NAME = "Request rate limiter";

    @Autowired
    public RequestRateLimiterResource(RequestRateLimiterConfigService rateLimiterService) {
        // The injected configuration service goes to the superclass constructor.
        super(rateLimiterService);
    }

    @Override
    public String getName() {
        // Returns the fixed RRL_NAME label.
        return RRL_NAME;
    }
}
