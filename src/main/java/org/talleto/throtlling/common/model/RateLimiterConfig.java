package org.talleto.throtlling.common.model;

import lombok.Data;

import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;

/**
 * A rate limiter allows {@code limit} requests (or queries) per {@code periodSeconds}.
 */
@Data
public class RateLimiterConfig implements IRateLimiterConfig {
    private boolean enabled = true;
    private int limit;
    private int periodSeconds;
}
