package org.talleto.rest.filter;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import org.talleto.rest.common.DisabledApi;
import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.springframework.stereotype.Component;

/**
 * Dynamic feature that checks the {@link DisabledApi} annotation on resource methods and registers a
 * {@link DisabledApiFilter}, which returns HTTP 410 (Gone) when the API is disabled.
 */
@Component
@Provider
public class DisabledApiDynamicFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // Runs once for each resource method as resources are set up, not once per request.
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        DisabledApi disabledApi = am.getAnnotation(DisabledApi.class);

        // Methods without the annotation get no filter at all, so only annotated endpoints are
        // checked on each request.
        if (disabledApi != null) {
            // Each annotated method gets its own filter instance holding that method's flag and
            // message.
            context.register(new DisabledApiFilter(disabledApi.disabledWhen(), disabledApi.responseMessage()));
        }
    }
}
