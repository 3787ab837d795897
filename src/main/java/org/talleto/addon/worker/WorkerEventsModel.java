package org.talleto.addon.worker;

/**
 * An event a worker can subscribe to.
 */
public record WorkerEventsModel(String name, String description) {
}
