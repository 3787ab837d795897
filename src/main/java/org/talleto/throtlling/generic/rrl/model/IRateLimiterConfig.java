/*
 * Exposes the limit and period of a rate limiter, and Jackson reads this interface type from JSON
 * as RateLimiterConfig.
 */
package org.talleto.throtlling.generic.rrl.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.talleto.throtlling.common.model.RateLimiterConfig;

@JsonDeserialize(as = RateLimiterConfig.class)
public interface IRateLimiterConfig {

    int getLimit();

    int getPeriodSeconds();
}
