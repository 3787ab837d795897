package org.talleto.api.config;

import java.util.List;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.SystemPropertyDescriptor;

/**
 * Owns the central configuration, kept in {@code etc/config.json}.
 */
public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();

    /**
     * @return an editable copy of the current descriptor
     */
    MutableCentralConfigDescriptor getMutableDescriptor();

    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor);

    /**
     * Saves the descriptor, which holds the changed system properties.
     */
    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor,
            List<SystemPropertyDescriptor> changedProperties);
}
