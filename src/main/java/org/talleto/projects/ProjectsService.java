package org.talleto.projects;

import java.util.List;

import org.jfrog.access.client.project.ProjectEntity;

/**
 * The projects of the access server.
 */
public interface ProjectsService {

    List<ProjectEntity> getAllProjectsEntities();

    /**
     * @return whether the current user is an admin or one of the project's admins
     */
    boolean isProjectAdmin(String projectKey);

    boolean isProjectExists(String projectKey);
}
