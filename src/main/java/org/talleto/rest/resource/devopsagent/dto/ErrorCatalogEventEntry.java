package org.talleto.rest.resource.devopsagent.dto;

/**
 * One error event row of the error catalog. Returned by {@code GET devopsagent/errors/events}.
 *
 * @param id event id
 * @param templateId parent template id this event references
 * @param occurredAt timestamp of the event occurrence
 * @param rawMessage log message at occurrence time
 */
public record ErrorCatalogEventEntry(
        long id,
        long templateId,
        long occurredAt,
        String rawMessage) {
}
