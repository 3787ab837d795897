/*
 * Two GET endpoints under devopsagent/errors, limited to the admin and ha roles, that copy raw
 * query parameters into request objects and pass them to ErrorCatalogRestService. Its response
 * records are returned as-is with status 200. The template search pages by limit and offset and
 * reports hasMore, while the events listing pages by an opaque token. The resource keeps no state
 * beyond the injected service.
 */
package org.talleto.rest.resource.devopsagent;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEventsResponse;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogSearchResponse;
import org.talleto.rest.services.devopsagent.ErrorCatalogEventsRequest;
import org.talleto.rest.services.devopsagent.ErrorCatalogRestService;
import org.talleto.rest.services.devopsagent.ErrorCatalogSearchRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST endpoints for searching the error catalog templates and their events.
 *
 * <p>Restricted to the {@code admin} and {@code ha} roles.
 */
@Component
@Scope("prototype")
@Path("devopsagent/errors")
@RolesAllowed({"admin", "ha"})
public class ErrorCatalogResource {

    private final ErrorCatalogRestService service;

    @Autowired
    public ErrorCatalogResource(ErrorCatalogRestService service) {
        this.service = service;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(
            @QueryParam("id") String idsCsv,
            @QueryParam("severity") String severitiesCsv,
            @QueryParam("logger_class") String loggerClassesCsv,
            @QueryParam("exception_class") String exceptionClassesCsv,
            @QueryParam("occurrence_count_from") Long occurrenceCountFrom,
            @QueryParam("occurrence_count_to") Long occurrenceCountTo,
            @QueryParam("first_occurrence_from") Long firstOccurrenceFrom,
            @QueryParam("first_occurrence_to") Long firstOccurrenceTo,
            @QueryParam("last_occurrence_from") Long lastOccurrenceFrom,
            @QueryParam("last_occurrence_to") Long lastOccurrenceTo,
            @QueryParam("search") String search,
            @QueryParam("match_all") @DefaultValue("false") boolean matchAll,
            @QueryParam("limit") @DefaultValue("1000") int limit,
            @QueryParam("offset") @DefaultValue("0") int offset) {
        // The CSV parameters are passed as unsplit strings, and the boxed Long range bounds stay
        // null when omitted, so a missing bound differs from zero. Omitted paging values become
        // limit 1000 and offset 0, and match_all becomes false. Arguments are positional, so
        // swapping two Long bounds would still compile but filter on the wrong field.
        ErrorCatalogSearchRequest request = new ErrorCatalogSearchRequest(
                idsCsv, severitiesCsv, loggerClassesCsv, exceptionClassesCsv,
                occurrenceCountFrom, occurrenceCountTo,
                firstOccurrenceFrom, firstOccurrenceTo,
                lastOccurrenceFrom, lastOccurrenceTo,
                search, matchAll, limit, offset);

        // No total count is computed here; the service's hasMore flag is the only signal that
        // another page exists.
        ErrorCatalogSearchResponse body = service.search(request);
        return Response.ok(body).build();
    }

    @GET
    @Path("events")
    @Produces(MediaType.APPLICATION_JSON)
    public Response events(
            @QueryParam("template_ids") String templateIdsCsv,
            @QueryParam("occurred_from") Long occurredFrom,
            @QueryParam("occurred_to") Long occurredTo,
            @QueryParam("page_token") String pageToken,
            @QueryParam("limit") @DefaultValue("100") int limit) {
        // Omitted page_token arrives as null and omitted limit as 100. A client continues by
        // sending back the nextPageToken from the previous response, which is left out of the JSON
        // when null.
        ErrorCatalogEventsRequest request = new ErrorCatalogEventsRequest(
                templateIdsCsv, occurredFrom, occurredTo, pageToken, limit);

        ErrorCatalogEventsResponse body = service.fetchEvents(request);
        return Response.ok(body).build();
    }
}
