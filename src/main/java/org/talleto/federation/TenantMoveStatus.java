package org.talleto.federation;

/**
 * Whether the tenant can move: READY once no member queue has events left to send.
 */
public enum TenantMoveStatus {
    READY, EVENTS_PENDING
}
