/*
 * Spring service for the query rate limiter's config; all of its behaviour comes from
 * RateLimiterConfigStore, which is given the label "query rate limiter".
 */
package org.talleto.throtlling.qrl.service;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.throtlling.common.service.RateLimiterConfigStore;

@Service
public class QueryRateLimiterService extends RateLimiterConfigStore {

    public QueryRateLimiterService(CentralConfigService centralConfigService) {
        super(centralConfigService, "query rate limiter");
    }
}
