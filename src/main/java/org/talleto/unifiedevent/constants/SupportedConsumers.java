package org.talleto.unifiedevent.constants;

/**
 * The services that can register for events. The worker client's registration is the program's own.
 */
public enum SupportedConsumers {
    WORKER_CLIENT, WEBHOOK, AUDIT
}
