/*
 * Validates and persists the inbound request guard triggers through the central config service.
 * Reads return the current triggers from the mutable descriptor. Updates check the new triggers,
 * set them on that descriptor, then save and reload it.
 */
package org.talleto.request.guard;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;

/**
 * Validates the inbound request guard triggers and keeps them in the central config.
 */
@Service
@RequiredArgsConstructor
public class InboundRequestGuardService {

    private final CentralConfigService centralConfigService;

    public InboundRequestGuardTriggersConfig getInboundRequestGuardTriggersConfig() {
        return centralConfigService.getMutableDescriptor().getInboundRequestGuardTriggers();
    }

    /**
     * @throws IllegalArgumentException when the triggers are missing or out of range
     */
    public void updateTriggers(InboundRequestGuardTriggersConfig triggers) {
        // A null triggers object is refused up front, before any getter is called on it.
        if (triggers == null) {
            throw new IllegalArgumentException("Inbound request guard triggers are required");
        }
        if (triggers.getMaxConcurrentRequests() < 1) {
            throw new IllegalArgumentException("maxConcurrentRequests must be at least 1");
        }
        // Both ends are inclusive: 1 and 100 pass, while 0 and 101 are refused.
        if (triggers.getMaxHeapUsagePercent() < 1 || triggers.getMaxHeapUsagePercent() > 100) {
            throw new IllegalArgumentException("maxHeapUsagePercent must be between 1 and 100");
        }
        // Validation comes first, so an invalid update never reaches the descriptor or the save.
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.setInboundRequestGuardTriggers(triggers);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }
}
