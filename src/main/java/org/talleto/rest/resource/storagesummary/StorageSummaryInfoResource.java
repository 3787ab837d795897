/*
 * Admin REST endpoints for the storage summary: GET returns the summary and POST "calculate"
 * starts a recalculation. Both pass a service object from ConfigServiceFactory to the inherited
 * runService, and the bean is prototype-scoped so each lookup gets a new instance.
 */
package org.talleto.rest.resource.storagesummary;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.rest.common.resource.BaseResource;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.talleto.rest.services.ConfigServiceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@RolesAllowed(value = {"admin"})
@Component
@Path("storageinfo")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class StorageSummaryInfoResource extends BaseResource {
    @Autowired
    protected ConfigServiceFactory configServiceFactory;

    // Also accepts tokens with either listed permission scope; the POST endpoint declares no such
    // scope list.
    @GET
    @AllowedPermissionScope(scopes = {"internal:mc:r", "system:info/storage:r"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStorageSummary() {
        return runService(configServiceFactory.getStorageSummaryService());
    }

    @POST
    @Path("calculate")
    public Response calculateStorageSummaryAsync() {
        return runService(configServiceFactory.calculateStorageSummaryService());
    }
}
