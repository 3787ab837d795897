/*
 * Builds the Jersey server configuration as a Spring component. It scans org.talleto.rest for
 * classes annotated @Path or @Provider and registers each one. It then adds role checks, shadow
 * response handling, a per-resource offline filter, JSON reading and writing through the injected
 * Jackson ObjectMapper, and mappers for malformed JSON. Bean validation failures are set to carry
 * their details in the response.
 */
package org.talleto.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.base.JsonMappingExceptionMapper;
import com.fasterxml.jackson.jakarta.rs.base.JsonParseExceptionMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.talleto.rest.common.ShadowResponseFilter;
import org.talleto.rest.filter.OfflineRestFilter;
import org.talleto.rest.resource.system.PreStopHookResource;
import org.talleto.rest.resource.system.ProbesResource;
import org.talleto.rest.servlet.ShadowModelBinder;

/**
 * The Jersey application: every {@code @Path} and {@code @Provider} class of {@code org.talleto.rest}, role checks,
 * bean validation, the Jackson JSON provider, shadowing and the offline filter.
 */
@Component
public class JerseyConfig extends ResourceConfig {

    public JerseyConfig(ObjectMapper objectMapper) {
        // The false argument turns off the default @Component-style filters, so only the two
        // annotation filters below decide what is found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        // Class names are resolved with this config's class loader and registered as classes, so
        // Jersey creates the instances.
        scanner.findCandidateComponents("org.talleto.rest")
                .forEach(bean -> register(ClassUtils.resolveClassName(bean.getBeanClassName(), getClassLoader())));
        // Makes @RolesAllowed, @PermitAll and @DenyAll on resources take effect.
        register(RolesAllowedDynamicFeature.class);
        register(ShadowResponseFilter.class);
        register(new ShadowModelBinder());
        // Offline refuses, before the role and scope checks, all but the probes and the pre-stop hook, which answer
        // for the offline state themselves
        register((DynamicFeature) (resource, context) -> {
            // Runs once per resource method while the application is configured, binding the
            // filter per method rather than globally.
            if (resource.getResourceClass() != ProbesResource.class && resource.getResourceClass() != PreStopHookResource.class) {
                context.register(OfflineRestFilter.class, Priorities.AUTHENTICATION);
            }
        });
        // Registered as an instance, so JSON uses the Spring-managed ObjectMapper and its settings
        // rather than a default mapper.
        register(new JacksonJsonProvider(objectMapper));
        register(JsonParseExceptionMapper.class);
        register(JsonMappingExceptionMapper.class);
        property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        // Jersey sets the error status on the servlet response instead of calling sendError, so
        // the container does not swap in its own error page.
        property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
    }
}
