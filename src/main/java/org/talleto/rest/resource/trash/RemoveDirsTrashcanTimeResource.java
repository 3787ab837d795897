package org.talleto.rest.resource.trash;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import lombok.NonNull;

import org.apache.http.HttpStatus;
import org.talleto.repo.service.trash.rdtt.RemoveDirsTrashcanTimeRequestModel;
import org.talleto.repo.service.trash.rdtt.RemoveDirsTrashcanTimeService;
import org.jfrog.storage.common.prune.PruneResponseModel;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The REST resource for the RemoveDirsTrashcanTimeService
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Path("deleteDirectoryTrashProperty")
@RolesAllowed("admin")
public class RemoveDirsTrashcanTimeResource {

    @NonNull
    private final RemoveDirsTrashcanTimeService service;


    @Inject
    RemoveDirsTrashcanTimeResource(@NonNull RemoveDirsTrashcanTimeService service) {
        this.service = service;
    }

    /**
     * A method for starting the remove directories trashcan time service by REST API.
     * The request must be authenticated by admin level user.
     *
     * @param request - The request, if null default values will be used.
     * @return 202 if the task has been submitted.
     */
    @POST
    @Path("start")
    public Response startRemoveDirsTrashcanTimeService(@Nullable @Valid RemoveDirsTrashcanTimeRequestModel request) {
        // A missing body is replaced by EMPTY, so the getters below never run on null.
        request = Objects.requireNonNullElse(request, RemoveDirsTrashcanTimeRequestModel.EMPTY);
        // The response only reports that the task was submitted, never how it ended.
        service.execute(request.getBatchSize(), request.getPauseBetweenBatchesMs(), request.getBatchesCount());
        return Response.status(HttpStatus.SC_ACCEPTED)
                .entity(new PruneResponseModel("Remove Directories Trashcan Time task has been submitted"))
                .build();
    }
}
