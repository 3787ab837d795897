/*
 * Reads, replaces or deletes the stored config of one rate limiter.
 */
package org.talleto.throtlling.common.service;

import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;

public interface IRateLimiterConfigService {

    IRateLimiterConfig getConfig();

    void updateConfig(RateLimiterConfig config);

    void deleteConfig();
}
