/*
 * Admin-only REST create, read, update and delete for package cleanup policies. Each handler asks
 * the injected factory for one service and hands it, with either the path key or the request body,
 * to BaseResource's runService, whose return value is the response. The create and update handlers
 * pass both the path key and the body's key to PolicyRequestValidationUtils.validatePolicyKeys
 * before the service runs. The body and its nested search criteria are bean-validated through
 * @Valid.
 */
package org.talleto.rest.resource.cleanup;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.rest.cleanup.policies.PolicyRequestValidationUtils;
import org.talleto.rest.common.resource.BaseResource;
import org.talleto.rest.resource.cleanup.dto.PackageCleanupPolicyDto;
import org.talleto.rest.services.cleanup.CleanupPackagePolicyServiceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Path("cleanup-ui/packages/policies")
@RolesAllowed({"admin"})
@Component
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
@Validated
public class CleanupPackagePolicyUIResource extends BaseResource {

    // Set only by the autowired constructor; every handler depends on it.
    private CleanupPackagePolicyServiceFactory factory;

    // The no-arg constructor leaves the factory null, so handlers called on such an instance fail
    // with a NullPointerException.
    public CleanupPackagePolicyUIResource() {
    }

    @Autowired
    public CleanupPackagePolicyUIResource(CleanupPackagePolicyServiceFactory factory) {
        this.factory = factory;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageCleanupPolicies() {
        // The list service takes no input.
        return runService(factory.getAllCleanupPackagePolicyService());
    }

    @GET
    @Path("{policyKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageCleanupPolicy(@PathParam("policyKey") String policyKey) {
        // Only the path key is passed; no body is read.
        return runService(factory.getCleanupPackagePolicyService(), policyKey);
    }

    @POST
    @Path("{policyKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createPackageCleanupPolicy(@PathParam("policyKey") String policyKey, @Valid PackageCleanupPolicyDto policy) {
        // This runs before the service, so a failure here stops the request before anything is
        // created.
        PolicyRequestValidationUtils.validatePolicyKeys(policyKey, policy.key());
        return runService(factory.createCleanupPackagePolicyService(), policy);
    }

    @PUT
    @Path("{policyKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updatePackageCleanupPolicy(@PathParam("policyKey") String policyKey, @Valid PackageCleanupPolicyDto policy) {
        PolicyRequestValidationUtils.validatePolicyKeys(policyKey, policy.key());
        // The service receives the whole body, not the path key, so it works with the body's key,
        // which was checked against the path key just above.
        return runService(factory.updateCleanupPackagePolicyService(), policy);
    }

    @DELETE
    @Path("{policyKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deletePackageCleanupPolicy(@PathParam("policyKey") String policyKey) {
        // As with the single GET, only the path key is passed to the service.
        return runService(factory.deleteCleanupPackagePolicyService(), policyKey);
    }
}
