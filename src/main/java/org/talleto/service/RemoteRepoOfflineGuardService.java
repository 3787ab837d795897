/*
 * Reads and replaces the remote-repository offline triggers in the central config descriptor.
 * Updates are validated first, then written into a mutable descriptor that is saved and reloaded.
 */
package org.talleto.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.rest.exception.BadRequestException;

/**
 * Validates the remote repository offline triggers and keeps them in the central config.
 */
@Service
@RequiredArgsConstructor
public class RemoteRepoOfflineGuardService {

    private final CentralConfigService centralConfigService;

    public RemoteRepoOfflineTriggersConfig getRemoteRepoOfflineGuardTriggersConfig() {
        return centralConfigService.getMutableDescriptor().getRemoteRepoOfflineTriggers();
    }

    public void updateTriggers(RemoteRepoOfflineTriggersConfig triggers) {
        if (triggers == null) {
            throw new BadRequestException("Remote repository offline triggers are required");
        }
        // Both thresholds must be positive. Zero failures or zero minutes is rejected as a bad
        // request before the config is touched.
        if (triggers.getConsecutiveFailures() < 1 || triggers.getOfflineMinutes() < 1) {
            throw new BadRequestException("consecutiveFailures and offlineMinutes must be at least 1");
        }
        // A mutable descriptor is changed and then saved with a reload, so the new triggers take
        // effect.
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        descriptor.setRemoteRepoOfflineTriggers(triggers);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }
}
