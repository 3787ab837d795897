/*
 * Serves admin-only REST endpoints under artifactRetention for restoring archived artifacts,
 * monitoring restore and archive executions, running searches, and reporting archive storage, link
 * and repository information. Every handler delegates to the inherited runService with a service
 * from the shared ArtifactRetentionArchiveServiceFactory. Only restore and search forward a
 * request body.
 */
package org.talleto.rest.resource.retention;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.api.rest.retention.ArtifactRetentionRestoreRequest;
import org.talleto.rest.common.resource.BaseResource;
import org.talleto.rest.services.retention.ArtifactRetentionArchiveServiceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path("artifactRetention")
@Component
@RolesAllowed({"admin"})
@Scope("prototype")
public class ArtifactRetentionUIResource extends BaseResource {

    @Autowired
    private ArtifactRetentionArchiveServiceFactory artifactRetentionArchiveServiceFactory;

    @POST
    @Path("restore")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restore(ArtifactRetentionRestoreRequest restoreRequest) {
        return runService(artifactRetentionArchiveServiceFactory.retentionRestoreService(), restoreRequest);
    }

    // The from and to values are optional and bind as null when omitted. They are declared as
    // plain strings, so no date parsing or format check happens at this layer.
    @GET
    @Path("restore/executions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response monitorRestore(@QueryParam("from") @Nullable String fromDate,
                                   @QueryParam("to") @Nullable String toDate) {
        return runService(artifactRetentionArchiveServiceFactory.getRetentionRestorePoliciesExecutionsService());
    }

    // Follows the same optional from/to convention as monitorRestore and adds an optional
    // searchStr. Each absent value binds as null.
    @GET
    @Path("archive/executions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response monitorArchives(@QueryParam("from") @Nullable String fromDate,
                                    @QueryParam("to") @Nullable String toDate,
                                    @QueryParam("searchStr") @Nullable String searchStr) {
        return runService(artifactRetentionArchiveServiceFactory.getRetentionArchivePoliciesExecutionsService());
    }

    // With no Consumes annotation, this endpoint accepts any request media type. The whole body is
    // bound verbatim to aqlStr and passed to the search service as its input.
    @POST
    @Path("search")
    public Response search(String aqlStr) {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionSearchService(), aqlStr);
    }

    @GET
    @Path("archive/storageinfo")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArchiveStorageSummary() {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionArchiveStorageSummaryService());
    }

    @GET
    @Path("link")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArchiveStorageLink() {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionStorageLinkService());
    }

    @GET
    @Path("repositories")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArchiveRepositories() {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionArchiveRepositoriesService());
    }
}
