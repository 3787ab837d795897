/*
 * Serves remote repository request statistics over HTTP through two endpoints: a GET that reads
 * query parameters and a POST that reads the same fields form-encoded. Both handlers follow the
 * same order. They first gate the caller to SaaS dashboard users, then build a request DTO that
 * fills in defaults, then validate it. Finally they pass its domain form to the injected stats
 * service and map the service result into the JSON response. Because the gate runs before any
 * parsing, a caller outside the allowed environment is refused even when the parameters are
 * malformed.
 */
package org.talleto.rest.resource.stats;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.talleto.remote.stats.RemoteRepoStatsService;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.resource.stats.dto.RemoteRepoStatsRequest;
import org.talleto.rest.resource.stats.dto.RemoteRepoStatsResponse;
import org.talleto.util.AolUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST API v1 for AOL remote repository request statistics.
 *
 * <p><b>Access:</b> Admin role, SaaS environments only, dashboard users.
 */
@Component
@Scope("prototype")
@Path("v1/stats")
@RolesAllowed("admin")
public class RemoteRepoStatsResource {

    /**
     * Field-injected by Spring, and shared by both handlers for the actual query.
     */
    @Autowired
    private RemoteRepoStatsService remoteRepoStatsService;

    /**
     * The environment check comes first and throws ForbiddenWebAppException outside SaaS. Only
     * then is the dashboard-user check delegated to AolUtils.assertDashboardUser.
     */
    private void assertSaasDashboardUser() {
        if (!AolUtils.isAol()) {
            throw new ForbiddenWebAppException("This endpoint is only available in SaaS environments");
        }
        AolUtils.assertDashboardUser();
    }

    @GET
    @Path("remotes")
    @Produces(MediaType.APPLICATION_JSON)
    public RemoteRepoStatsResponse queryRemoteStats(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate,
            @QueryParam("repoKeys") String repoKeys,
            @QueryParam("packageTypes") String packageTypes,
            @QueryParam("minErrorRate") Float minErrorRate,
            @QueryParam("statusPattern") String statusPattern,
            @QueryParam("includeStatusBreakdown") @DefaultValue("false") boolean includeStatusBreakdown,
            @QueryParam("includeDailyBreakdown") @DefaultValue("false") boolean includeDailyBreakdown,
            @QueryParam("sortBy") @DefaultValue("totalRequests") String sortBy,
            @QueryParam("order") @DefaultValue("desc") String order,
            @QueryParam("offset") @DefaultValue("0") int offset,
            @QueryParam("limit") @DefaultValue("50") int limit
    ) {
        // Access is checked before the DTO is built, so rejected callers never reach validation or
        // the service.
        assertSaasDashboardUser();

        // Missing dates become the last 24 hours, a blank sortBy or order becomes totalRequests or
        // desc, and a non-positive limit becomes 50. The repoKeys and packageTypes lists are split
        // on commas and trimmed.
        var request = RemoteRepoStatsRequest.from(
                startDate, endDate, repoKeys, packageTypes,
                minErrorRate, statusPattern,
                includeStatusBreakdown, includeDailyBreakdown,
                sortBy, order, offset, limit
        );
        // Throws BadRequestException on the first invalid field, so the service only receives
        // checked values.
        request.validate();

        // The DTO is converted to the domain request type, which carries the same twelve fields
        // unchanged.
        var result = remoteRepoStatsService.queryStats(request.toDomainRequest());
        return RemoteRepoStatsResponseMapper.toResponse(result);
    }

    /**
     * Form-encoded POST variant of {@link #queryRemoteStats}.
     */
    @POST
    @Path("remotes")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public RemoteRepoStatsResponse queryRemoteStatsPost(
            @FormParam("startDate") String startDate,
            @FormParam("endDate") String endDate,
            @FormParam("repoKeys") String repoKeys,
            @FormParam("packageTypes") String packageTypes,
            @FormParam("minErrorRate") Float minErrorRate,
            @FormParam("statusPattern") String statusPattern,
            @FormParam("includeStatusBreakdown") @DefaultValue("false") boolean includeStatusBreakdown,
            @FormParam("includeDailyBreakdown") @DefaultValue("false") boolean includeDailyBreakdown,
            @FormParam("sortBy") @DefaultValue("totalRequests") String sortBy,
            @FormParam("order") @DefaultValue("desc") String order,
            @FormParam("offset") @DefaultValue("0") int offset,
            @FormParam("limit") @DefaultValue("50") int limit
    ) {
        // Mirrors the GET handler step for step. A new parameter must be added to both handlers
        // and passed to from in the same positional order.
        assertSaasDashboardUser();

        var request = RemoteRepoStatsRequest.from(
                startDate, endDate, repoKeys, packageTypes,
                minErrorRate, statusPattern,
                includeStatusBreakdown, includeDailyBreakdown,
                sortBy, order, offset, limit
        );
        request.validate();

        var result = remoteRepoStatsService.queryStats(request.toDomainRequest());
        // Uses the same mapper as GET, so both endpoints return an identical response shape.
        return RemoteRepoStatsResponseMapper.toResponse(result);
    }
}
