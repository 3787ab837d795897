/*
 * Holds at most one registration per consumer for each event. The registry is loaded from a JSON
 * file in the etc directory when the service is built, and the whole map is written back after
 * every change. All reads and writes go through synchronized methods, so a change and its save
 * never interleave with another call.
 */
package org.talleto.unifiedevent.registry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.unifiedevent.constants.FilterCriteriaType;
import org.talleto.unifiedevent.constants.SupportedConsumers;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.IncludeExclude;

/**
 * The registry of event consumers per event, kept in {@code etc/unified-events.json}.
 */
@Service
public class RegistrationService {

    private final ObjectMapper mapper;
    private final File file = new File(ArtifactoryHome.get().getEtcDir(), "unified-events.json");
    private final Map<SupportedUnifiedEvents, Map<SupportedConsumers, Consumer>> registrations;

    public RegistrationService(ObjectMapper mapper) throws IOException {
        this.mapper = mapper;
        // A missing file starts an empty registry, while an unreadable or malformed file makes
        // construction fail with the IOException. The TypeReference takes its type from the field,
        // so the keys come back as enum constants.
        registrations = file.isFile() ? mapper.readValue(file, new TypeReference<>() {}) : new EnumMap<>(SupportedUnifiedEvents.class);
    }

    /**
     * @param createFlag true replaces all of the consumer's registrations, false adds to or updates those it has
     */
    public synchronized void registerConsumer(SupportedConsumers name, String url, boolean createFlag,
            Map<SupportedUnifiedEvents, Map<FilterCriteriaType, IncludeExclude>> events) {
        // This check runs before any change, so a rejected request leaves both the registry and
        // the file untouched.
        if (StringUtils.isBlank(url) || events == null || events.isEmpty()) {
            throw new BadRequestException("A registration needs a url and at least one event");
        }
        if (createFlag) {
            // The consumer is dropped from every event first, so it ends up registered for exactly
            // the events passed; for example, ARTIFACT_DEPLOYED plus ARTIFACT_DELETED becomes
            // ARTIFACT_DEPLOYED alone.
            registrations.values().forEach(consumers -> consumers.remove(name));
        } else if (registrations.values().stream().noneMatch(consumers -> consumers.containsKey(name))) {
            throw new NotFoundException("Consumer " + name + " is not registered");
        }
        // Each passed event gets a new Consumer that replaces any entry this consumer already had
        // for it. The per-event map is created on first use.
        events.forEach((event, filters) -> registrations.computeIfAbsent(event, e -> new EnumMap<>(SupportedConsumers.class))
                .put(name, new Consumer(name, url, filters)));
        save();
    }

    public synchronized void unregisterConsumer(SupportedUnifiedEvents event, SupportedConsumers consumer) {
        Map<SupportedConsumers, Consumer> consumers = registrations.get(event);
        // Only a real removal is saved; an unknown event or consumer is a silent no-op.
        if (consumers != null && consumers.remove(consumer) != null) {
            save();
        }
    }

    public synchronized Consumer getConsumerRegistration(SupportedUnifiedEvents event, SupportedConsumers consumer) {
        // A missing event is handled the same as a missing consumer and ends in NotFoundException.
        Consumer registration = registrations.getOrDefault(event, Map.of()).get(consumer);
        if (registration == null) {
            throw new NotFoundException("Consumer " + consumer + " is not registered for " + event);
        }
        return registration;
    }

    private void save() {
        try {
            // Writes the whole map each time, replacing the file.
            mapper.writeValue(file, registrations);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
