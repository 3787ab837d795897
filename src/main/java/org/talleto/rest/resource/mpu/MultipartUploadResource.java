/*
 * Exposes a multipart upload flow over REST, each endpoint a thin wrapper that checks query
 * parameters and delegates to the single MultipartUploadService held in a final field. A client
 * asks config whether the feature applies to it, then calls create with a repository key and path
 * to get a token. The part URL, complete, status and abort endpoints are guarded by a permission
 * scope rather than roles and carry no repository key or path, so which upload they act on is
 * decided inside the service. Missing required parameters become 400 Bad Request errors.
 */
package org.talleto.rest.resource.mpu;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.mpu.MultipartStatusResult;
import org.talleto.mpu.MultipartUploadService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.filter.AllowedPermissionScope;
import org.talleto.util.HttpUtils;
import org.springframework.stereotype.Component;

@Component
@Path("v1/uploads")
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("mpuService")))
public class MultipartUploadResource {

    private final MultipartUploadService mpuService;

    @POST
    @Path("create")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin", "user"})
    public Response create(@QueryParam("repoKey") String repoKey, @QueryParam("repoPath") String repoPath, @QueryParam("partSizeMB") int partSizeMB) {
        assertRepoKeyAndPathNotNull(repoKey, repoPath);

        // partSizeMB is a primitive int, so an absent query parameter arrives as 0 and is passed
        // on to the service unchecked.
        String token = mpuService.generateToken(repoKey, repoPath, partSizeMB);

        CreateResponse response = new CreateResponse(token);
        return Response.ok().entity(response).build();
    }

    @GET
    @Path("config")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin", "user"})
    public Response isSupported(@Context HttpServletRequest request) {
        String requestUserAgent = HttpUtils.getRequestUserAgent(request);
        // Only requests whose user agent starts with this client prefix are version-checked; any
        // other client, or a blank user agent, goes straight to the feature flag.
        if (StringUtils.isNotBlank(requestUserAgent) && requestUserAgent.startsWith("jfrog-cli-go/")) {
            String version = requestUserAgent.substring("jfrog-cli-go/".length());
            // A client older than the configured minimum gets supported=false whatever the feature
            // flag says.
            if (isVersionLessThanRequiredVersion(version)) {
                return Response.ok().entity(new ConfigResponse(false)).build();
            }
        }
        boolean isSupported = mpuService.isFeatureEnabled();
        ConfigResponse response = new ConfigResponse(isSupported);
        return Response.ok().entity(response).build();
    }

    // Compares dotted numeric versions part by part against the configured minimum. For example,
    // 2.10 against 2.9.1 returns false at the second part because 10 > 9. 2.9 against 2.9.1
    // matches on both shared parts, and the shorter length then makes it true. A part that does
    // not parse as an integer, such as 0-beta, is caught and yields false, so that client counts
    // as new enough.
    private boolean isVersionLessThanRequiredVersion(String version) {
        String[] versionParts = version.split("\\.");
        String[] targetVersionParts = ConstantValues.mpuJfrogCliMinRequiredVersion.getString().split("\\.");

        try {
            for (int i = 0; i < Math.min(versionParts.length, targetVersionParts.length); i++) {
                int versionPart = Integer.parseInt(versionParts[i]);
                int targetVersionPart = Integer.parseInt(targetVersionParts[i]);

                if (versionPart < targetVersionPart) {
                    return true;
                } else if (versionPart > targetVersionPart) {
                    return false;
                }
            }

            return versionParts.length < targetVersionParts.length;
        } catch (Exception e) {
            // ignore and return false
            return false;
        }
    }

    private void assertRepoKeyAndPathNotNull(String repoKey, String repoPath) {
        if (repoKey == null || repoPath == null) {
            throw new BadRequestException("Query param repoKey or repoPath is null");
        }
    }

    @POST
    @Path("urlPart")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedPermissionScope("internal:mpu:x")
    public Response urlPart(@QueryParam("partNumber") Integer partNumber) {
        assertPartNumberNotNull(partNumber);

        // Only a missing partNumber is rejected here; its value goes to the service unchecked.
        String url = mpuService.urlPart(partNumber);

        UrlResponse urlResponse = new UrlResponse(url);
        return Response.ok().entity(urlResponse).build();
    }

    private void assertPartNumberNotNull(Integer partNumber) {
        if (partNumber == null) {
            throw new BadRequestException("Query param partNumber is null");
        }
    }

    @POST
    @Path("complete")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedPermissionScope("internal:mpu:x")
    public Response complete(@Context HttpServletResponse response, @QueryParam("sha1") String sha1) throws IOException {
        assertSha1NotNull(sha1);
        // The raw servlet response is handed to the service, and 202 Accepted is returned once
        // that call comes back.
        mpuService.complete(response, sha1);
        return Response.accepted().build();
    }

    private void assertSha1NotNull(String sha1) {
        if (sha1 == null) {
            throw new BadRequestException("Query param sha1 is null");
        }
    }

    @POST
    @Path("status")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedPermissionScope("internal:mpu:x")
    public Response status() {
        MultipartStatusResult status = mpuService.status();

        StatusResponse response;
        // A blank message means no error, and the body carries the progress and checksum token.
        // Otherwise the message becomes the error, with progress 0 and a null token.
        if (StringUtils.isBlank(status.message())) {
            response = new StatusResponse(status.task().getStatus().getDisplayName(), status.task().getProgress(), status.token());
        } else {
            response = new StatusResponse(status.task().getStatus().getDisplayName(), status.message());
        }

        return Response.ok().entity(response).build();
    }

    @POST
    @Path("abort")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedPermissionScope("internal:mpu:x")
    public Response abort() {
        mpuService.abort();
        // Abort replies 204 No Content with no body.
        return Response.noContent().build();
    }
}
