/*
 * Contract for reading, replacing and deleting the one rate limiter config that a service holds.
 */
package org.talleto.throtlling.generic.rrl.service;

import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;

public interface IRequestRateLimiterService {

    IRateLimiterConfig getConfig();

    void updateConfig(IRateLimiterConfig config);

    void deleteConfig();
}
