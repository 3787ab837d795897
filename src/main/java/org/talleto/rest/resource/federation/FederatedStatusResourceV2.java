/*
 * Serves the v2 paths of the two per-repo status endpoints by calling FederatedStatusResource's
 * protected methods with the v2 flag set to true. All gating, error codes and response shapes are
 * the same as in v1; only the flag passed to the service differs.
 */
package org.talleto.rest.resource.federation;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path("v2/federation/status")
@RolesAllowed("admin")
@Scope("prototype")
@Component
@AllArgsConstructor
@Getter
public class FederatedStatusResourceV2 {
    @Autowired
    FederatedStatusResource resource;

    @GET
    @Path("repo/{repoKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFederatedRepoStatus(@PathParam("repoKey") String repoKey) {
        return resource.getFederatedRepoStatus(repoKey, true);
    }
    @GET
    @Path("repo/{repoKey}/{federatedKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFederatedRepoStatusByFedKey(@PathParam("repoKey") String repoKey,
                                            @PathParam("federatedKey") String federatedKey) {
        return resource.getFederatedRepoStatusByFedKey(repoKey, federatedKey, true);
    }
}
