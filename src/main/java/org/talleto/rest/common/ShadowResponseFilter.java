/*
 * Turns eligible read-only Jersey requests into asynchronous shadow requests, and stops shadowing
 * endpoints that keep failing. The filter method builds a request context through a chain of
 * checks: HTTP method, package type taken from the URL, a per-package-type property, the matched
 * endpoint, a backoff counter and a sampling counter. It then captures the response status and
 * headers and submits both to a single-thread executor. The worker calls the shadow service, and
 * on any result other than SUCCEEDED adds to a counter per repo type and endpoint, which later
 * requests read before shadowing.
 */
package org.talleto.rest.common;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.shadow.ShadowRequestContext;
import org.talleto.shadow.ShadowRequestService;
import org.talleto.shadow.ShadowResponseContext;
import org.talleto.shadow.ShadowResponseType;
import org.talleto.util.PackageTypeUtil;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.internal.process.Endpoint;
import org.glassfish.jersey.server.internal.routing.UriRoutingContext;
import org.jfrog.common.ExceptionLogUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Jersey response filter for shadow requests
 */
@Component
@Slf4j
public class ShadowResponseFilter implements ContainerResponseFilter {
    /**
     * Read once when the filter is built; a counter whose sum reaches this value blocks shadowing
     * for its key.
     */
    private final long backoffLimit = ConstantValues.shadowingBackoffLimit.getLong();

    @Autowired
    private ShadowRequestService shadowRequestService;

    private RepositoryService repositoryService;

    /**
     * At most one thread with an unbounded queue, so shadow tasks run one at a time in submission
     * order. If the handler is invoked, it logs and rethrows, so the submit call in filter throws
     * on the request thread.
     */
    private final ArtifactoryExecutor singleThreadExecutor = ArtifactoryExecutorFactory.newClassicThreadPool(
            ThreadPoolConfig.builder()
                    .corePoolSize(0)
                    .maxThreads(1)
                    .keepAliveTimeout(0L)
                    .keepAliveTimeoutTimeUnit(TimeUnit.MILLISECONDS)
                    .queue(new LinkedBlockingQueue<>())
                    .threadNameFormat("art-shadow-%s")
                    .rejectedExecutionHandler((r, executor) -> {
                        log.warn("Shadowing request was rejected");
                        throw new RejectedExecutionException("Shadowing request was rejected");
                    })
                    .build(),
            ContextHelper.get(), true);

    private static final Set<String> SUPPORTED_METHODS = Set.of("GET", "HEAD", "OPTIONS");
    /**
     * Holds at most 1000 keys, each expiring three hours after it was loaded; adding to a counter
     * is not a cache write, so a blocked key becomes unblocked once it expires.
     */
    private LoadingCache<ShadowBackoffMapKey, LongAdder> blockedApisCache;
    /**
     * Static, so every instance of the filter shares one sampling sequence.
     */
    private static final AtomicInteger probabilityCounter = new AtomicInteger(0);

    public ShadowResponseFilter() {
        initCacheLoader();
    }

    /**
     * Calling this again replaces the cache and drops every backoff counter.
     */
    void initCacheLoader() {
        blockedApisCache =
                CacheBuilder.newBuilder()
                        .maximumSize(1000L)
                        .expireAfterWrite(3L, TimeUnit.HOURS)
                        .build(CacheLoader.from(key -> new LongAdder()));
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {

        ShadowRequestContext shadowRequestContext = createShadowRequestContext(request);
        if (shadowRequestContext == null) {
            return;
        }
        // Only the status and headers reach the worker task.
        ShadowResponseContext shadowResponseContext =
                response != null
                        ? ShadowResponseContext.of(response.getStatus(), response.getHeaders())
                        : null;
        getExecutorService().submit(() -> executeShadowRequest(shadowRequestContext, shadowResponseContext));
    }

    private void executeShadowRequest(
            ShadowRequestContext shadowRequestContext, ShadowResponseContext shadowResponseContext) {
        try {
            // String.valueOf turns a null repo type into "null", the same placeholder
            // getRepoTypeFromRequest returns.
            String repoType = String.valueOf(shadowRequestContext.repoType());

            ShadowResponseType shadowResponseType =
                    getShadowRequestService().executeShadow(shadowRequestContext, shadowResponseContext);

            // count failures per repo type and endpoint; a not implemented endpoint reaches the backoff limit at once.
            // successful requests are not counted.
            if (ShadowResponseType.SUCCEEDED != shadowResponseType) {
                String endpointName = shadowRequestContext.endpoint();
                LongAdder counter =
                        blockedApisCache.getUnchecked(new ShadowBackoffMapKey(repoType, endpointName));
                // Example with a limit of 5: a NOT_IMPLEMENTED result adds 5, so the next
                // shouldSkipShadowForApi check blocks at once, while ordinary failures need five
                // results.
                if (ShadowResponseType.NOT_IMPLEMENTED == shadowResponseType) {
                    counter.add(backoffLimit);
                } else {
                    counter.increment();
                }
            }

        } catch (Exception e) {
            // Catching here keeps the executor thread running; if executeShadow throws, no counter
            // is updated.
            ExceptionLogUtils.debugOrWarn(log, "Failed to fetch shadow", e);
        }
    }

    @Nullable
    private ShadowRequestContext createShadowRequestContext(ContainerRequestContext request) {

        // The match is case-sensitive against the three allowed methods.
        if (!SUPPORTED_METHODS.contains(request.getMethod())) {
            log.trace("Shadow filter: method {} is not supported, skipping", request.getMethod());
            return null;
        }

        // Assumes the request is Jersey's ContainerRequest.
        String requestUrl = ((ContainerRequest) request).getRequestUri().toString();
        String packageType = PackageTypeUtil.extractPackageType(requestUrl);
        // URLs whose package type is "shadow" or that yield no package type are skipped.
        if ("shadow".equals(packageType) || packageType == null) {
            log.trace("Shadow filter: requestUrl {} is not a legacy API url, skipping", requestUrl);
            return null;
        }

        if (!isShadowEnableForPackageType(packageType)) {
            log.trace("Shadowing is disabled for package type {}", packageType);
            return null;
        }

        String requestEndpoint = getEndpointName(request);
        if (requestEndpoint == null) {
            log.trace("Endpoint is not exists.Skipping shadow");
            return null;
        }

        // The repo type must be resolved before the backoff check because it is part of the cache
        // key.
        String repoType = getRepoTypeFromRequest(requestUrl, packageType);
        if (shouldSkipShadowForApi(repoType, requestEndpoint)) {
            log.debug("Shadowing is blocked for endpoint {} and repoType {}", requestEndpoint, repoType);
            return null;
        }
        // Sampling runs last, so only requests that pass every other check advance the shared
        // counter.
        if (!isTimeToShadow()) {
            log.trace("Skip shadowing for endpoint {} due to probability calculation", requestEndpoint);
            return null;
        }

        return ShadowRequestContext.of(
                /*  repoType */ repoType,
                /* traceId */ MDC.get("uber-trace-id"),
                /* requestUrl */ requestUrl,
                /* endpoint name */ requestEndpoint,
                /* method */ request.getMethod(),
                /* headers */ request.getHeaders());
    }

    private String getRepoTypeFromRequest(String requestUrl, String packageType) {
        // Terraform backend requests are looked up under the Terraform type's URL segment.
        if (packageType.equals(RepoType.TerraformBackend.getType())) {
            packageType = RepoType.Terraform.getType();
        }
        RepoConfig repoConfig = null;
        try {
            // Example: packageType "npm" and URL ".../api/npm/my-repo/pkg" give the key "my-repo".
            // With no slash after the key, substringBetween returns null.
            repoConfig =
                    repositoryService.getRepoConfigByKey(
                            StringUtils.substringBetween(
                                    requestUrl, String.join("/", "/api", packageType + "/"), "/"));
        } catch (RuntimeException e) {
            // ignored
        }

        // Unknown or failed lookups all share the "null" repo type in backoff keys.
        return (repoConfig == null) ? "null" : repoConfig.getRepoType().typeNameLowercase();
    }

    private boolean shouldSkipShadowForApi(String repoType, String endpoint) {
        LongAdder counter = blockedApisCache.getIfPresent(new ShadowBackoffMapKey(repoType, endpoint));
        // A key with no counter, or whose counter has expired, never blocks.
        return counter != null && counter.sum() >= backoffLimit;
    }

    private boolean isShadowEnableForPackageType(String packageType) {
        if (packageType == null) {
            return false;
        }
        // Reads the property "shadowing." plus the lowercased package type, defaulting to off.
        return ArtifactoryHome.get()
                .getArtifactoryProperties()
                .getBooleanValue("shadowing." + packageType.toLowerCase(), false);
    }

    boolean isTimeToShadow() {
        int rotateValue = ConstantValues.shadowingProbabilityFactor.getInt();
        // The counter cycles from 0 up to factor minus 1, and a request is sampled when it wraps
        // to 0. Example with factor 3: 0→1 false, 1→2 false, 2→3 resets to 0 and returns true, so
        // one request in three is sampled. A factor of 1 samples every request.
        return probabilityCounter.updateAndGet(i -> ++i == rotateValue ? 0 : i) == 0;
    }

    @Nullable
    private String getEndpointName(ContainerRequestContext requestContext) {
        // Assumes Jersey's UriRoutingContext; the endpoint's toString value is used as the
        // endpoint name and as part of the cache key.
        Endpoint endpoint = ((UriRoutingContext) requestContext.getUriInfo()).getEndpoint();
        return endpoint == null ? null : endpoint.toString();
    }

    /**
     * filter submits through this method and the worker calls the service through
     * getShadowRequestService, so both can be overridden.
     */
    ExecutorService getExecutorService() {
        return singleThreadExecutor;
    }

    ShadowRequestService getShadowRequestService() {
        return shadowRequestService;
    }

    @Autowired
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Record equality lets equal repo type and endpoint pairs map to the same counter.
     */
    private record ShadowBackoffMapKey(String repoType, String endpoint) {}
}
