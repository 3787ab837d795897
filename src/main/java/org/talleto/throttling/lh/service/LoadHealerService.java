package org.talleto.throttling.lh.service;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.throttling.lh.mode.LoadHealerMode;
import org.talleto.throttling.lh.mode.ModeUpdateResult;

/**
 * Keeps the Load Healer mode and its revert time in the central config; once the revert time has passed the mode
 * is {@link LoadHealerMode#DEFAULT} again.
 */
@Service
@RequiredArgsConstructor
public class LoadHealerService {

    private final CentralConfigService centralConfigService;

    public synchronized ModeUpdateResult updateMode(String modeName, Instant revertAt) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        if (modeName.equals(activeMode(descriptor))) {
            return new ModeUpdateResult(false, Instant.parse(descriptor.getLoadHealerRevertAt()));
        }
        descriptor.setLoadHealerMode(modeName);
        descriptor.setLoadHealerRevertAt(revertAt.toString());
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        return new ModeUpdateResult(true, revertAt);
    }

    public String getCurrentMode() {
        String mode = activeMode(centralConfigService.getMutableDescriptor());
        return mode != null ? mode : LoadHealerMode.DEFAULT.name();
    }

    /**
     * @return the mode set, null when none is set or its revert time has passed
     */
    private static String activeMode(MutableCentralConfigDescriptor descriptor) {
        String revertAt = descriptor.getLoadHealerRevertAt();
        return revertAt != null && Instant.parse(revertAt).isAfter(Instant.now()) ? descriptor.getLoadHealerMode() : null;
    }
}
