/*
 * Exposes internal admin endpoints for per-project binary storage sizes: listing every project,
 * reading one project, and triggering a recalculation through ProjectBinarySizeService. Each
 * endpoint first runs checkOnlySuperuserAllowed, which requires a dashboard user only while a
 * configuration flag is on. Service results are converted into ProjectBinaryStorageModel records,
 * and failures inside the service call become a 500 response carrying the exception message.
 */
package org.talleto.rest.resource.storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.storage.service.ProjectBinarySizeService;
import org.talleto.storage.service.ProjectSizeEntry;
import org.talleto.util.AolUtils;
import org.springframework.stereotype.Component;

@Component
@RolesAllowed({"admin", "ha"})
@Path("internal/storage/projects")
@Slf4j
public class ProjectBinaryStorageResource {

    // Performs the size lookups and calculation; every endpoint delegates its work to it.
    private final ProjectBinarySizeService projectBinaryStorageService;

    public ProjectBinaryStorageResource(ProjectBinarySizeService projectBinaryStorageService) {
        this.projectBinaryStorageService = projectBinaryStorageService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllProjectsBinaryStorage() {
        // The gate runs before the try block, so an exception other than BadRequestException
        // thrown by the dashboard check is not turned into the 500 below.
        if (!checkOnlySuperuserAllowed()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            List<ProjectBinarySizeService.ProjectBinarySizeInfo> allInfo = projectBinaryStorageService.getAllProjectsBinaryStorage();

            // Each service entry becomes one model whose size is present only for successful
            // calculations.
            List<ProjectBinaryStorageModel> models = allInfo.stream()
                    .map(info -> new ProjectBinaryStorageModel(info.project(), info.projectSizeStatus(), info.calculationTimestamp()))
                    .toList();

            // Wrapped so the JSON body is an object with a "projects" array rather than a bare
            // array.
            ProjectsBinaryStorageModel response = new ProjectsBinaryStorageModel(models);
            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("Failed to get all projects binary storage", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to retrieve projects binary storage: " + e.getMessage())
                    .build();
        }
    }

    @GET
    @Path("{projectKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectBinaryStorage(@PathParam("projectKey") String projectKey) {
        if (!checkOnlySuperuserAllowed()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            ProjectBinarySizeService.ProjectBinarySizeInfo info = projectBinaryStorageService.getProjectBinarySizeInfo(projectKey);
            // A null result means no calculation exists for this key, reported as 404 rather than
            // as an error.
            if (info == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity("Binary storage calculation not found for project: " + projectKey)
                        .build();
            }
            ProjectBinaryStorageModel model = new ProjectBinaryStorageModel(info.project(), info.projectSizeStatus(), info.calculationTimestamp());
            return Response.ok(model).build();
        } catch (Exception e) {
            log.error("Failed to get project binary storage for project: {}", projectKey, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to retrieve project binary storage: " + e.getMessage())
                    .build();
        }
    }

    @POST
    @Path("calculate")
    @Produces(MediaType.APPLICATION_JSON)
    @VisibleForTesting
    public Response calculateProjectsBinaryStorage() {
        if (!checkOnlySuperuserAllowed()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The response text reports the calculation as started; what the service call does
            // before it returns is decided by the service.
            projectBinaryStorageService.calculateAllProjectsSizes();
            return Response.ok("Project binary storage calculation started").build();
        } catch (Exception e) {
            log.error("Failed to start project binary storage calculation", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to start project binary storage calculation: " + e.getMessage())
                    .build();
        }
    }

    // Returns true without any check when the enforcement flag is off, leaving only the role
    // restriction on the class; when it is on, a BadRequestException from the dashboard assertion
    // yields false and the caller answers 401.
    private boolean checkOnlySuperuserAllowed() {
        if (ConstantValues.projectBinaryStorageCalculationEnforceDashboardUser.getBoolean()) {
            // check that the user is a dashboard user
            try {
                AolUtils.assertDashboardUser();
            } catch (BadRequestException e) {
                return false;
            }
        }
        return true;
    }


    public record ProjectsBinaryStorageModel(@JsonProperty("projects") List<ProjectBinaryStorageModel> projects) {
    }

    // One project's entry in the JSON output; binariesSize is nullable because a failed or pending
    // calculation has no size.
    public record ProjectBinaryStorageModel(
            @JsonProperty("project") String project,
            @JsonProperty("status") String status,
            @JsonProperty("binariesSize") @Nullable Long binariesSize,
            @JsonProperty("calculationTimestamp") long calculationTimestamp
    ) {
        /**
         * Takes the status name from the entry, and copies the size only when isSuccess() is true;
         * for example, an unsuccessful entry yields its status name with binariesSize null.
         */
        public ProjectBinaryStorageModel(String project, ProjectSizeEntry projectSizeHolder, long calcTimestamp) {
            this(project, projectSizeHolder.status().getName(),
                    projectSizeHolder.isSuccess() ? projectSizeHolder.projectSize() : null, calcTimestamp);
        }
    }
}
