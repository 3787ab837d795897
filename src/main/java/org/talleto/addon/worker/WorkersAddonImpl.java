/*
 * Lists each supported unified event as a worker event model: the enum constant's name with its
 * description, in the enum's declaration order.
 */
package org.talleto.addon.worker;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;

/**
 * Workers subscribe to the server's unified events.
 */
@Component
public class WorkersAddonImpl implements WorkersAddon {

    @Override
    public List<WorkerEventsModel> getAvailableEvents() {
        return Arrays.stream(SupportedUnifiedEvents.values())
                .map(event -> new WorkerEventsModel(event.name(), event.getDescription())).toList();
    }
}
