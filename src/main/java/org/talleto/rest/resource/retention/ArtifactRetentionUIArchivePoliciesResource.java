/*
 * Exposes admin-only REST endpoints under artifactRetention/archive/policies for listing, reading,
 * creating, updating, deleting, previewing, triggering and stopping archive retention policies,
 * and for converting search criteria. Each handler gets a service from the injected
 * ArtifactRetentionArchiveServiceFactory and hands it to the inherited runService. Where a request
 * body or query string exists, it is passed along as the service input. The only field is the
 * factory, and the prototype scope gives a new resource instance per container lookup.
 */
package org.talleto.rest.resource.retention;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.addon.retention.ArtifactRetentionCandidateCriteria;
import org.talleto.addon.retention.ArtifactRetentionPolicyBaseModel;
import org.talleto.rest.common.resource.BaseResource;
import org.talleto.rest.services.retention.ArtifactRetentionArchiveServiceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The class-level RolesAllowed applies to every endpoint below, so none of them can be reached
 * without the admin role.
 */
@Path("artifactRetention/archive/policies")
@Component
@RolesAllowed({"admin"})
@Scope("prototype")
public class ArtifactRetentionUIArchivePoliciesResource extends BaseResource {

    @Autowired
    private ArtifactRetentionArchiveServiceFactory artifactRetentionArchiveServiceFactory;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPolicies() {
        return runService(artifactRetentionArchiveServiceFactory.getAllRetentionPolicyService());
    }

    @GET
    @Path("{policyKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPolicy() {
        return runService(artifactRetentionArchiveServiceFactory.getRetentionPolicyService());
    }

    // POST preview and POST convertToAql sit at the same path depth as POST {policyKey}. JAX-RS
    // ranks templates with more literal characters first, so a POST to .../policies/preview
    // reaches preview() rather than creating a policy keyed preview.
    @POST
    @Path("{policyKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createPolicy(ArtifactRetentionPolicyBaseModel policy) {
        return runService(artifactRetentionArchiveServiceFactory.createRetentionPolicyService(), policy);
    }

    @DELETE
    @Path("{policyKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deletePolicy() {
        return runService(artifactRetentionArchiveServiceFactory.deleteRetentionPolicyService());
    }

    // With no sub-path, this DELETE matches the collection URL itself. The policyKeys query string
    // goes to the service as one raw string with no parsing here, and an absent parameter arrives
    // as null.
    @DELETE
    public Response deletePolicies(@QueryParam("policyKeys") String policyKeys) {
        return runService(artifactRetentionArchiveServiceFactory.deleteRetentionPoliciesService(), policyKeys);
    }


    @PUT
    @Path("{policyKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePolicy(ArtifactRetentionPolicyBaseModel policy) {
        return runService(artifactRetentionArchiveServiceFactory.updateRetentionPolicyService(), policy);
    }

    @POST
    @Path("preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response preview(ArtifactRetentionPolicyBaseModel policy) {
        return runService(artifactRetentionArchiveServiceFactory.previewRetentionPolicyService(), policy);
    }

    @POST
    @Path("convertToAql")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response convertSearchCriteriaFormToAql(ArtifactRetentionCandidateCriteria searchCriteriaModel) {
        return runService(artifactRetentionArchiveServiceFactory.convertPolicySearchCriteriaToAqlService(), searchCriteriaModel);
    }

    // Trigger, preview-by-key and stop use a two-segment path, so they never collide with the
    // single-segment {policyKey} routes above.
    @POST
    @Path("{policyKey}/trigger")
    public Response triggerPolicy(@PathParam("policyKey") String policyKey) {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionTriggerPolicyService());
    }

    @POST
    @Path("{policyKey}/preview")
    @Produces(MediaType.APPLICATION_JSON)
    public Response previewByPolicyKey(@PathParam("policyKey") String policyKey) {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionPreviewByPolicyKeyService());
    }

    @POST
    @Path("{policyKey}/stop")
    public Response stopPolicy(@PathParam("policyKey") String policyKey) {
        return runService(artifactRetentionArchiveServiceFactory.getArtifactRetentionStopPolicyService());
    }

}
