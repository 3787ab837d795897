/*
 * Adds a Cache-Control header to successful or redirect GET responses whose entity carries a
 * MetadataResponse annotation.
 */
package org.talleto.rest.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.util.BasicHttpUtils;
import org.jfrog.common.config.metadata.MetadataResponse;

/**
 * This filter will apply a caching header to any successful GET response that has a Metadata annotation,
 * so the client can treat it appropriately
 */
@Provider
@Slf4j
public class MetadataResponseFilter implements ContainerResponseFilter {
    /**
     * Computed once when the filter is created, so a later change to the configured seconds does
     * not reach this instance.
     */
    private final String cacheControlHeader = getCacheControlHeader();


    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // A blank header value, from a negative setting, disables the filter entirely.
        if(!shouldLookForMetadataResponseAnnotation(requestContext, responseContext, cacheControlHeader)) {
            return;
        }
        log.debug("metadata response include the cache-control header {}",cacheControlHeader);
        List<Annotation> annotations = Arrays.stream(responseContext.getEntityAnnotations()).toList();
        // An annotation matches when MetadataResponse is assignable to its type.
        if (annotations.stream()
                .map(Annotation::annotationType)
                .anyMatch(annotationType -> annotationType.isAssignableFrom(MetadataResponse.class))) {
            responseContext.getHeaders().add(HttpHeaders.CACHE_CONTROL, cacheControlHeader);
        }

    }

    /**
     * Maps the configured seconds: 0 gives "no-store", 60 gives "max-age=60", and -1 gives an
     * empty string.
     */
    private String getCacheControlHeader() {
        int maxAge = ConstantValues.metadataCacheControlHeaderSeconds.getInt();
        if (maxAge == 0) {
            return "no-store";
        }
        if (maxAge > 0) {
            return String.format("%s=%d", "max-age", maxAge);
        }
        return StringUtils.EMPTY;
    }

    private boolean shouldLookForMetadataResponseAnnotation(ContainerRequestContext requestContext, ContainerResponseContext responseContext,
                                       String cacheControlHeader){
        // The method comparison is exact and case-sensitive, and the status must be in the success
        // or redirect range.
        return StringUtils.isNotBlank(cacheControlHeader) && requestContext.getMethod().equals("GET") &&
        BasicHttpUtils.isInSuccessOrRedirectResponseCodeRange(responseContext.getStatus());
    }

}
