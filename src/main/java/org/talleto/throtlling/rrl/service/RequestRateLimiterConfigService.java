/*
 * Spring service for the request rate limiter's config, built on RateLimiterConfigStore with the
 * label "request rate limiter". Only updateConfig is written here, and it passes the config to the
 * inherited store method. The interface's getConfig and deleteConfig are met by what the store
 * provides.
 */
package org.talleto.throtlling.rrl.service;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.throtlling.common.service.RateLimiterConfigStore;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;

/**
 * The request rate limiter's config, one config behind both the v1 and the v2 API.
 */
@Service
public class RequestRateLimiterConfigService extends RateLimiterConfigStore implements IRequestRateLimiterService {

    public RequestRateLimiterConfigService(CentralConfigService centralConfigService) {
        super(centralConfigService, "request rate limiter");
    }

    @Override
    public void updateConfig(IRateLimiterConfig config) {
        store(config);
    }
}
