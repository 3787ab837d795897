/*
 * Serves three read-only JSON endpoints over request logs: a paginated inbound search, a paginated
 * outbound search, and a trace lookup that covers both. Each endpoint turns its raw query strings
 * into typed values through RequestLogQueryParamParser, asks a service bean fetched from
 * ContextHelper for rows, maps the rows to wire records with RequestLogModelMapper and wraps them
 * in a response record. Any RequestLogException raised by parsing or by the service is caught, and
 * toErrorResponse turns it into a JSON error carrying the exception's own status code. The class
 * keeps no mutable state between requests.
 */
package org.talleto.rest.resource.devopsagent.requestlog;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.activity.ActivityDetails;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.ErrorResponse;
import org.talleto.rest.resource.devopsagent.requestlog.dto.OutboundRequestLogEntryModel;
import org.talleto.rest.resource.devopsagent.requestlog.dto.RequestLogEntryModel;
import org.talleto.rest.resource.devopsagent.requestlog.dto.RequestLogListResponseModel;
import org.talleto.rest.resource.devopsagent.requestlog.dto.RequestLogModelMapper;
import org.talleto.rest.resource.devopsagent.requestlog.dto.RequestLogQueryParamParser;
import org.talleto.rest.resource.devopsagent.requestlog.dto.TraceCorrelationResponseModel;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.talleto.storage.db.devopsagent.requestlog.model.TraceResult;
import org.talleto.storage.db.devopsagent.requestlog.service.OutboundRequestLogService;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogException;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogService;
import org.springframework.stereotype.Component;

/**
 * Three endpoints for request log analysis:
 * <ul>
 *   <li>{@code GET /inbound} — paginated inbound HTTP request log</li>
 *   <li>{@code GET /outbound} — paginated outbound request log</li>
 *   <li>{@code GET /trace/{traceId}} — trace correlation across both tables</li>
 * </ul>
 * All three require the {@code admin} or {@code ha} role. This resource delegates all
 * data access to {@link RequestLogService} and {@link OutboundRequestLogService}.
 */
@Slf4j
@Component
@Path("devopsagent/requests")
@RolesAllowed({"admin", "ha"})
@ActivityDetails(group = "manage")
public class RequestLogsResource {

    // Default trace window of 24 hours in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), used
    // here only for the bounds echoed back in the trace response.
    private static final long TRACE_WINDOW_DEFAULT_MS = 24L * 60L * 60L * 1000L;

    // The service bean is looked up from the application context on every call rather than being
    // held in a field.
    private static RequestLogService service() {
        return ContextHelper.get().beanForType(RequestLogService.class);
    }

    private static OutboundRequestLogService outboundService() {
        return ContextHelper.get().beanForType(OutboundRequestLogService.class);
    }

    @GET
    @Path("inbound")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchInbound(
            @QueryParam("time_from") String timeFrom,
            @QueryParam("time_to") String timeTo,
            @QueryParam("min_duration_ms") String minDurationMs,
            @QueryParam("search") String search,
            @QueryParam("match_all") String matchAll,
            @QueryParam("limit") String limit,
            @QueryParam("offset") String offset,
            @QueryParam("cursor") String cursor) {

        // Only RequestLogException is caught; any other exception propagates out of the endpoint.
        try {
            // Inbound rows have no repository, so the repo argument is null and the parser turns
            // it into an empty repo list.
            SearchCriteria criteria = RequestLogQueryParamParser.parse(
                timeFrom, timeTo, minDurationMs, null /* repos N/A on inbound */,
                search, matchAll, limit, offset, cursor);
            SearchResult<RequestLogRow> result = service().searchInbound(criteria);

            // A null next cursor stays null instead of being encoded, so the client gets no cursor
            // once paging has ended.
            RequestLogListResponseModel<RequestLogEntryModel> body = new RequestLogListResponseModel<>(
                RequestLogModelMapper.toInboundModels(result.rows()),
                result.hasMore(),
                result.nextCursor() == null ? null : result.nextCursor().encode());

            // The logged count comes from the mapped body, which holds one entry per row returned
            // by the service.
            log.debug("agentic_api.request_logs.search_inbound rows={} hasMore={}",
                body.logs().size(), body.hasMore());
            return Response.ok(body).build();
        } catch (RequestLogException e) {
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("outbound")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchOutbound(
            @QueryParam("time_from") String timeFrom,
            @QueryParam("time_to") String timeTo,
            @QueryParam("min_duration_ms") String minDurationMs,
            @QueryParam("repo_name") String repoName,
            @QueryParam("search") String search,
            @QueryParam("match_all") String matchAll,
            @QueryParam("limit") String limit,
            @QueryParam("offset") String offset,
            @QueryParam("cursor") String cursor) {

        try {
            // Same parsing as the inbound search, except that repo_name is forwarded as a
            // comma-separated list of repository names.
            SearchCriteria criteria = RequestLogQueryParamParser.parse(
                timeFrom, timeTo, minDurationMs, repoName,
                search, matchAll, limit, offset, cursor);
            SearchResult<OutboundRequestLogRow> result =
                outboundService().searchOutbound(criteria);

            RequestLogListResponseModel<OutboundRequestLogEntryModel> body =
                new RequestLogListResponseModel<>(
                    RequestLogModelMapper.toOutboundModels(result.rows()),
                    result.hasMore(),
                    result.nextCursor() == null ? null : result.nextCursor().encode());

            log.debug("agentic_api.request_logs.search_outbound rows={} hasMore={}",
                body.logs().size(), body.hasMore());
            return Response.ok(body).build();
        } catch (RequestLogException e) {
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("trace/{traceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response trace(
            @PathParam("traceId") String traceId,
            @QueryParam("time_from") String timeFrom,
            @QueryParam("time_to") String timeTo) {

        try {
            // Only the two time bounds are parsed here, and a bad value fails with 400 before the
            // service is called; for example, time_from=abc gives "'time_from' must be an
            // integer".
            Long from = RequestLogQueryParamParser.parseOptionalLong(timeFrom, "time_from");
            Long to = RequestLogQueryParamParser.parseOptionalLong(timeTo, "time_to");

            // The raw, possibly null bounds go to the service; the defaults below are worked out
            // separately, for the response body only.
            TraceResult result = service().findTrace(traceId, from, to);

            long now = System.currentTimeMillis();
            // Missing bounds are filled in for the response: with neither given, timeFrom is now
            // minus 86,400,000 ms and timeTo is now, so the body carries concrete numbers even
            // when the client sent none.
            long defaultedFrom = from != null ? from : (now - TRACE_WINDOW_DEFAULT_MS);
            long defaultedTo = to != null ? to : now;

            // Outbound rows of the same trace are returned alongside the inbound ones.
            List<OutboundRequestLogEntryModel> outboundModels =
                RequestLogModelMapper.toOutboundModels(result.outbound());

            // The truncation flags are copied from the service result one per table, so the
            // inbound list can be cut off while the outbound list is complete, or the reverse.
            TraceCorrelationResponseModel body = new TraceCorrelationResponseModel(
                traceId,
                defaultedFrom,
                defaultedTo,
                RequestLogModelMapper.toInboundModels(result.inbound()),
                result.truncatedInbound(),
                outboundModels,
                result.truncatedOutbound());

            log.debug("agentic_api.request_logs.trace traceId={} inbound={} outbound={}",
                traceId, body.inbound().size(), body.outbound().size());
            return Response.ok(body).build();
        } catch (RequestLogException e) {
            return toErrorResponse(e);
        }
    }

    // Builds a JSON error whose HTTP status and message come straight from the exception, and
    // picks the log level from that status.
    private static Response toErrorResponse(RequestLogException e) {
        if (e.getStatusCode() == 501) {
            // 501 signals the feature is disabled rather than an internal failure.
            log.info("agentic_api.request_logs.disabled reason={}", e.getMessage());
        } else if (e.getStatusCode() >= 500) {
            // Other server-side statuses log the full exception with its stack trace.
            log.error("agentic_api.request_logs.internal_error", e);
        } else {
            // Statuses below 500, such as the 400s thrown by the parser, are logged as warnings
            // with the message only; limit=0 thus yields a 400 response reading "'limit' must be
            // between 1 and 2000".
            log.warn("agentic_api.request_logs.validation_failed reason={}", e.getMessage());
        }
        return Response.status(e.getStatusCode())
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new ErrorResponse(e.getStatusCode(), e.getMessage()))
            .build();
    }
}
