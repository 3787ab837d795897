package org.talleto.rest.resource.devopsagent.dto;

import java.util.List;

/**
 * Response body for {@code GET devopsagent/errors}.
 *
 * @param logs rows on this page
 * @param hasMore whether more results exist beyond this page
 */
public record ErrorCatalogSearchResponse(
        List<ErrorCatalogEntry> logs,
        boolean hasMore) {
}
