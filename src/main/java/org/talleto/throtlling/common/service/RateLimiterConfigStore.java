/*
 * Each subclass fixes the name under which its config is kept in the central config's rate limiter
 * map. Reads and deletes fail with IllegalStateException when nothing is stored under that name.
 * Writes check the limit and the period, then save and reload the whole descriptor.
 */
package org.talleto.throtlling.common.service;

import lombok.RequiredArgsConstructor;

import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;

/**
 * Validates a rate limiter's config and keeps it in the central config under its name.
 */
@RequiredArgsConstructor
public abstract class RateLimiterConfigStore implements IRateLimiterConfigService {

    private final CentralConfigService centralConfigService;
    private final String name;

    @Override
    public IRateLimiterConfig getConfig() {
        return stored(centralConfigService.getMutableDescriptor());
    }

    @Override
    public void updateConfig(RateLimiterConfig config) {
        store(config);
    }

    @Override
    public void deleteConfig() {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // This call is made only for its check, so that deleting a config that was never set fails
        // instead of saving unchanged.
        stored(descriptor);
        descriptor.getRateLimiters().remove(name);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    protected void store(IRateLimiterConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("A " + name + " configuration is required");
        }
        // Both values must be at least 1; for example, limit 100 with periodSeconds 0 is refused
        // before anything is saved.
        if (config.getLimit() < 1 || config.getPeriodSeconds() < 1) {
            throw new IllegalArgumentException("limit and periodSeconds must be at least 1");
        }
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.getRateLimiters().put(name, config);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    private IRateLimiterConfig stored(MutableCentralConfigDescriptor descriptor) {
        IRateLimiterConfig config = descriptor.getRateLimiters().get(name);
        if (config == null) {
            throw new IllegalStateException("No " + name + " configuration is set");
        }
        return config;
    }
}
