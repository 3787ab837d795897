/*
 * Offers the events a worker can subscribe to, as models.
 */
package org.talleto.addon.worker;

import java.util.List;

public interface WorkersAddon {

    List<WorkerEventsModel> getAvailableEvents();
}
