/*
 * Answers project questions by reading the full project list from the access server client on
 * every call, with no caching here; the admin check also reads the current user from the
 * authentication helper.
 */
package org.talleto.projects;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jfrog.access.client.project.ProjectEntity;
import org.springframework.stereotype.Service;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.UserAuthentication;
import org.talleto.security.access.AccessService;

@Service
@RequiredArgsConstructor
public class ProjectsServiceImpl implements ProjectsService {

    private final AccessService accessService;

    @Override
    public List<ProjectEntity> getAllProjectsEntities() {
        return accessService.getAccessClient().getProjects();
    }

    @Override
    public boolean isProjectAdmin(String projectKey) {
        UserAuthentication authentication = AuthenticationHelper.getAuthentication();
        // No authentication gives false; the global admin role short-circuits before projects are
        // fetched; otherwise the key must match exactly and the username must appear among that
        // project's admins.
        return authentication != null && (authentication.getRoles().contains("admin") || getAllProjectsEntities().stream()
                .anyMatch(project -> project.getProjectKey().equals(projectKey) && project.getAdmins().contains(authentication.getUsername())));
    }

    @Override
    public boolean isProjectExists(String projectKey) {
        return getAllProjectsEntities().stream().anyMatch(project -> project.getProjectKey().equals(projectKey));
    }
}
