package org.talleto.rest.services.devopsagent;

/**
 * The query of {@code GET devopsagent/errors}: CSV lists unparsed, every filter may be null.
 */
public record ErrorCatalogSearchRequest(
        String idsCsv,
        String severitiesCsv,
        String loggerClassesCsv,
        String exceptionClassesCsv,
        Long occurrenceCountFrom,
        Long occurrenceCountTo,
        Long firstOccurrenceFrom,
        Long firstOccurrenceTo,
        Long lastOccurrenceFrom,
        Long lastOccurrenceTo,
        String search,
        boolean matchAll,
        int limit,
        int offset) {
}
