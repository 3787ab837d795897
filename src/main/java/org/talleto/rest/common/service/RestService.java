package org.talleto.rest.common.service;

/**
 * One unit of REST work, run by {@link org.talleto.rest.common.resource.BaseResource#runService}.
 */
public interface RestService<T> {

    void execute(ArtifactoryRestRequest<T> request, RestResponse response);
}
