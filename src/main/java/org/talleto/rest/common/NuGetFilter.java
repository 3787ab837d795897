/*
 * A Jersey request filter, kept as a single shared Spring bean, that passes each incoming request
 * through unchanged.
 */
package org.talleto.rest.common;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class NuGetFilter implements ContainerRequestFilter {

    /**
     * Returns the given request itself, so Jersey continues with no alteration.
     */
    public ContainerRequest filter(ContainerRequest request) {
        return request;
    }
}
