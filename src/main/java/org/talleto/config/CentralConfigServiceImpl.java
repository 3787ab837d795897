/*
 * Keeps the central configuration as a MutableCentralConfigDescriptor loaded from etc/config.json
 * when the service is built. Callers take a descriptor from getMutableDescriptor(), edit it and
 * hand it back to saveEditedDescriptorAndReload. That method writes the file first and only then
 * replaces the in-memory descriptor, so a failed write leaves the running configuration unchanged.
 */
package org.talleto.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.SystemPropertyDescriptor;

/**
 * Reads {@code etc/config.json} at start, writing a default one when it is absent, and writes it back on save.
 */
@Slf4j
@Service
public class CentralConfigServiceImpl implements CentralConfigService {

    /**
     * Indented output keeps config.json readable; ignoring unknown properties lets a file with
     * extra fields still load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final File configFile;
    /**
     * Volatile so readers on other threads see the descriptor set by the latest save without
     * taking the lock.
     */
    private volatile MutableCentralConfigDescriptor descriptor;

    public CentralConfigServiceImpl() {
        configFile = new File(ArtifactoryHome.get().getEtcDir(), "config.json");
        if (configFile.isFile()) {
            try {
                descriptor = MAPPER.readValue(configFile, MutableCentralConfigDescriptor.class);
            } catch (IOException e) {
                // An unreadable or malformed file stops construction of the service.
                throw new UncheckedIOException("Cannot read " + configFile, e);
            }
        } else {
            log.info("No central config at {}, writing the default one", configFile);
            // Writes a default-constructed descriptor, creating etc/ when needed, and makes it the
            // current descriptor.
            saveEditedDescriptorAndReload(new MutableCentralConfigDescriptor());
        }
    }

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        // Returns the current descriptor converted through the mapper; callers edit this result
        // and pass it back to saveEditedDescriptorAndReload.
        return MAPPER.convertValue(descriptor, MutableCentralConfigDescriptor.class);
    }

    @Override
    public synchronized void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor newDescriptor) {
        try {
            configFile.getParentFile().mkdirs();
            MAPPER.writeValue(configFile, newDescriptor);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + configFile, e);
        }
        descriptor = MAPPER.convertValue(newDescriptor, MutableCentralConfigDescriptor.class);
    }

    @Override
    public void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor newDescriptor,
            List<SystemPropertyDescriptor> changedProperties) {
        saveEditedDescriptorAndReload(newDescriptor);
        // The changed properties are only logged here, by key; their values reach the file as part
        // of newDescriptor.
        log.info("Saved system properties {}", changedProperties.stream().map(SystemPropertyDescriptor::getKey).toList());
    }
}
