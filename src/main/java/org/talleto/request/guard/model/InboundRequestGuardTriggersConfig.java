package org.talleto.request.guard.model;

import lombok.Data;

/**
 * When the inbound request guard starts refusing requests: above this many concurrent requests or this share of
 * the heap in use.
 */
@Data
public class InboundRequestGuardTriggersConfig {
    private boolean enabled;
    private int maxConcurrentRequests = 500;
    private int maxHeapUsagePercent = 90;
}
