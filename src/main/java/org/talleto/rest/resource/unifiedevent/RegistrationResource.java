/*
 * Admin-only REST endpoints under /v1/unifiedevent that create, update, delete and read a
 * consumer's event registrations, each delegating to the injected RegistrationService. Create and
 * update make the same service call and differ only in the boolean third argument. Both are
 * guarded, as is delete, so that the WorkerClient consumer is rejected with a bad-request error
 * before the service is touched. Delete and read take the event and consumer from the path as enum
 * values.
 */
package org.talleto.rest.resource.unifiedevent;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;

import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.resource.unifiedevent.dto.ConsumerRegistrationRequest;
import org.talleto.unifiedevent.constants.SupportedConsumers;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.registry.Consumer;
import org.talleto.unifiedevent.registry.RegistrationService;
import org.springframework.stereotype.Component;

@Component
@Path(RegistrationResource.PATH_ROOT)
@RolesAllowed("admin")
@AllArgsConstructor
public class RegistrationResource {
    public static final String PATH_ROOT = "/v1/unifiedevent";

    protected RegistrationService registrationService;

    @POST
    @Path("/registration")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setRegistration(ConsumerRegistrationRequest registrationRequest) {
        // Checked before registering, so the WorkerClient entry can never be replaced through this
        // endpoint.
        if (registrationRequest.name().equals(SupportedConsumers.WORKER_CLIENT))
            throw new BadRequestException("Cannot override WorkerClient consumer");
        // Passes true as the third argument, which is the only difference from the call in
        // updateRegistration.
        registrationService.registerConsumer(registrationRequest.name(), registrationRequest.url(), true, registrationRequest.event());
        return Response.ok().entity("Successfully updated consumer registration").build();
    }

    @PUT
    @Path("/registration")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateRegistration(ConsumerRegistrationRequest registrationRequest) {
        if (registrationRequest.name().equals(SupportedConsumers.WORKER_CLIENT))
            throw new BadRequestException("Cannot override WorkerClient consumer");
        // Same call as in setRegistration, except that the third argument is false.
        registrationService.registerConsumer(registrationRequest.name(), registrationRequest.url(), false, registrationRequest.event());
        return Response.ok().entity("Successfully updated consumer registration").build();
    }

    @DELETE
    @Path("/registration/{event}/{consumer}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRegistration(
            @PathParam("event") SupportedUnifiedEvents event,
            @PathParam("consumer") SupportedConsumers consumerName) {
        // Deletion of WorkerClient is refused here, mirroring the guards on create and update.
        if (consumerName.equals(SupportedConsumers.WORKER_CLIENT))
            throw new BadRequestException("Cannot delete WorkerClient consumer");
        registrationService.unregisterConsumer(event, consumerName);
        // Successful removal answers 204 No Content with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("/registration/{event}/{consumer}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRegistration(
            @PathParam("event") SupportedUnifiedEvents event,
            @PathParam("consumer") SupportedConsumers consumerName) {
        // The returned Consumer is placed directly in the response, to be written in the JSON
        // format that @Produces declares.
        Consumer consumer = registrationService.getConsumerRegistration(event, consumerName);
        return Response.ok().entity(consumer).build();
    }
}
