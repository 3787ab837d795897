package org.talleto.rest.resource.artifact.legacy;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.activity.ActivityDetails;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.rest.RestAddon;
import org.talleto.api.context.ContextHelper;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Download resource
 *
 * this resource is only setup for backwards compatibility only
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Path("download")
@RolesAllowed({"admin", "user"})
@ActivityDetails(group = "artifact")
public class DownloadResource {

    // Injected by JAX-RS and handed, unchanged, to the addon's download call along with the
    // request arguments.
    @Context
    HttpServletResponse httpResponse;

    // Constant names stay lowercase because the "content" query value is converted by exact name,
    // so "none" or "progress" must match case. An absent parameter yields null.
    public enum Content {
        none, progress
    }

    /**
     * Download the specified artifact.
     *
     * @param path    Path to the artifact in the form: "{repoKey}/{itemPath}"
     * @param content Response content  none OR progress to output progress information only
     * @param mark    When using content=progress, put a tag in this position
     */
    @GET
    @Path("{path: .+}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.TEXT_PLAIN})
    @Deprecated(forRemoval = false)
    public Response downloadArtifactOrFolder(@PathParam("path") String path,
            @QueryParam("content") Content content, @QueryParam("mark") int mark) throws Exception {
        // The path pattern ".+" lets the value span slashes, so "repo/a/b.jar" arrives whole as
        // one path. A missing "mark" arrives as 0 because it is a primitive int.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        return addonsManager.addonByType(RestAddon.class).download(path, content, mark, httpResponse);
    }
}
