package org.talleto.rest.resource.devopsagent.dto;

/**
 * One error template row of the error catalog.
 *
 * @param id unique template id
 * @param signatureHash deduplicated identity hash
 * @param severity severity level
 * @param loggerClass originating logger class
 * @param exceptionClass originating exception class
 * @param templateMessage deduplicated template message
 * @param firstOccurrenceAt timestamp of the template's first occurrence
 * @param lastOccurrenceAt timestamp of the most recent occurrence
 * @param occurrenceCount total occurrence count
 */
public record ErrorCatalogEntry(
        long id,
        String signatureHash,
        String severity,
        String loggerClass,
        String exceptionClass,
        String templateMessage,
        long firstOccurrenceAt,
        long lastOccurrenceAt,
        long occurrenceCount) {
}
