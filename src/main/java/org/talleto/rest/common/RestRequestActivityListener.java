package org.talleto.rest.common;

import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.talleto.activity.ActivityDetails;
import org.talleto.activity.CurrentActivity;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.glassfish.jersey.uri.UriTemplate;
import org.springframework.stereotype.Component;

/**
 * This class detects the current Jersey resource that is handling the current request and updates the current
 * activity singleton accordingly
 */
@Component
@Provider
@Slf4j
public class RestRequestActivityListener implements ApplicationEventListener, RequestEventListener {
    // Notes:
    // the same instance serves all requests (onRequest returns this). No state is kept in here except for cache.
    // By default (no locators), the handled event is:
    // - RESOURCE_METHOD_START

    /**
     * Cache of activity details, keyed by the handling method and then by the handler class.
     */
    private final ConcurrentMap<Method, ConcurrentMap<Class<?>, Collection<ActivityDetails>>> detailsCache =
            new ConcurrentHashMap<>();

    // no application level handling
    @Override
    public void onEvent(ApplicationEvent event) {}

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        // One listener instance handles every request's events, so the only shared state is the
        // concurrent cache, which is safe to reach from many request threads.
        return this;
    }

    @Override
    public void onEvent(RequestEvent event) {
        try {
            switch (event.getType()) {
                // Sub-resource locators are reported here, before the final method, so their
                // details are applied to the activity first.
                case LOCATOR_MATCHED:
                    // the matched locators of the request
                    updateActivityForLocator(event.getUriInfo().getMatchedResourceLocators());
                    break;
                case RESOURCE_METHOD_START:
                    // the final resource method that will handle the request
                    updateActivityForResource(event.getUriInfo());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // inspection failures must not break the request, only warn
            log.warn("Failed inspecting Jersey resource (handler)", e);
        }
    }

    protected void updateActivityForLocator(List<ResourceMethod> locators) {
        locators.forEach(this::updateActivityForResourceMethod);
    }

    protected void updateActivityForResource(ExtendedUriInfo uriInfo) {
        // update the activity name for the current resource
        CurrentActivity.NAME.put(getMatchingPattern(uriInfo));
        // and apply the method specific info
        updateActivityForResourceMethod(uriInfo.getMatchedResourceMethod());
    }

    protected void updateActivityForResourceMethod(ResourceMethod method) {
        getDetailsFor(method).forEach(CurrentActivity::applyOnCurrentActivity);
    }

    /**
     * Return all details for the resource method
     */
    protected Collection<ActivityDetails> getDetailsFor(ResourceMethod method) {
        // A null method or a missing handling method yields an empty collection, so nothing is
        // applied to the activity.
        final Method handler = method == null ? null : method.getInvocable().getHandlingMethod();
        if (handler == null) {
            return List.of();
        }
        // get cache for the method
        final Class<?> type = method.getInvocable().getHandler().getHandlerClass();
        // The cache is keyed by handling method and then by handler class, because the same method
        // reached through different classes can carry different class-level details.
        // computeIfAbsent builds each entry at most once per key.
        return detailsCache.computeIfAbsent(handler, k -> new ConcurrentHashMap<>())
                // get activity details from both method and class
                .computeIfAbsent(type, k -> collectClassAndMethodDetails(type, handler));
    }

    private static Collection<ActivityDetails> collectClassAndMethodDetails(Class<?> type, Method method) {
        Set<ActivityDetails> classDetails = CurrentActivity.findActivityDetails(type);
        Set<ActivityDetails> handlerDetails = CurrentActivity.findActivityDetails(method);
        // When one side is empty, the other set is returned and cached as it is, without copying.
        if (classDetails.isEmpty()) {
            return handlerDetails;
        }
        if (handlerDetails.isEmpty()) {
            return classDetails;
        }
        // need to combine, class first then method
        List<ActivityDetails> result = new ArrayList<>(classDetails.size() + handlerDetails.size());
        result.addAll(classDetails);
        result.addAll(handlerDetails);
        return result;
    }

    /**
     * Gets the URI pattern of the resource to which the request is mapped, preserving the
     * slashes between the matched templates.
     * <p>
     * The pattern is a URI template containing embedded template parameters,
     * if any.
     * </p>
     */
    static String getMatchingPattern(ExtendedUriInfo uriInfo) {
        // Example: a base path of "/api/" with templates "/repos" and "/{id}" gives
        // "/api/repos/{id}".
        final StringBuilder builder = new StringBuilder();
        builder.append(uriInfo.getBaseUri().getPath());
        final List<UriTemplate> templates = uriInfo.getMatchedTemplates();
        // The matched templates are walked from the end, so the outermost resource's template is
        // appended first.
        for (int pos = templates.size() - 1; pos >= 0; pos--) {
            final String template = templates.get(pos).getTemplate();
            // avoid a double slash between the builder and the template
            if (template.startsWith("/")) {
                removeTrailingSlash(builder);
            }
            builder.append(template);
        }
        // The length check keeps a bare root "/" intact while stripping a trailing slash from
        // longer paths.
        if (builder.length() > 1) {
            removeTrailingSlash(builder);
        }
        return builder.toString();
    }

    static void removeTrailingSlash(StringBuilder builder) {
        // The empty check avoids calling charAt on an empty builder.
        if (!builder.isEmpty() && builder.charAt(builder.length() - 1) == '/') {
            builder.setLength(builder.length() -1);
        }
    }
}
