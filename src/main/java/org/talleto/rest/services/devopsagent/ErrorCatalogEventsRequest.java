package org.talleto.rest.services.devopsagent;

/**
 * The query of {@code GET devopsagent/errors/events}; every value but the limit may be null.
 */
public record ErrorCatalogEventsRequest(
        String templateIdsCsv,
        Long occurredFrom,
        Long occurredTo,
        String pageToken,
        int limit) {
}
