package org.talleto.rest.resource.devopsagent.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Response body for {@code GET devopsagent/errors/events}, paginated by page token.
 *
 * @param events events on this page
 * @param nextPageToken opaque token for the next page; omitted from the JSON when {@code null}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ErrorCatalogEventsResponse(
        List<ErrorCatalogEventEntry> events,
        String nextPageToken) {
}
