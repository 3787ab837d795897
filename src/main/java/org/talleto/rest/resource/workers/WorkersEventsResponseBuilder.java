/*
 * Wraps a list of worker event models in a 200 OK JSON response; WorkersResource creates a new
 * instance for each request to build its reply.
 */
package org.talleto.rest.resource.workers;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.talleto.addon.worker.WorkerEventsModel;

public class WorkersEventsResponseBuilder {

    Response buildResponse(List<WorkerEventsModel> workerEvents){
        return Response.status(Response.Status.OK)
                .entity(workerEvents)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
