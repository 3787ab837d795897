package org.talleto.rest.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;

/**
 * Request filter that blocks requests to disabled API endpoints.
 * <p>
 * When the flag is set, requests are aborted with HTTP 410 (Gone) and the configured message.
 */
@Slf4j
public class DisabledApiFilter implements ContainerRequestFilter {

    private final ConstantValues flag;
    private final String message;

    public DisabledApiFilter(ConstantValues flag, String message) {
        this.flag = flag;
        this.message = message;
    }

    @Override
    public void filter(ContainerRequestContext ctx) {
        // The flag is read on every request, so changing its value turns blocking on or off
        // without registering the filter again.
        if (flag.getBoolean()) {
            log.debug("Disabled API blocked: {} {} - {}",
                    ctx.getMethod(), ctx.getUriInfo().getPath(), message);

            // Aborting skips the resource method. The 410 body is the configured message as plain
            // text, not a JSON error object.
            ctx.abortWith(
                    Response.status(Response.Status.GONE)
                            .entity(message)
                            .type(MediaType.TEXT_PLAIN)
                            .build());
        }
    }
}
