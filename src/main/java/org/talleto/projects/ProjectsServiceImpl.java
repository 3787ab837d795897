package org.talleto.projects;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jfrog.access.client.project.ProjectEntity;
import org.springframework.stereotype.Service;
import org.talleto.api.security.SecurityService;
import org.talleto.security.access.AccessService;

@Service
@RequiredArgsConstructor
public class ProjectsServiceImpl implements ProjectsService {

    private final AccessService accessService;
    private final SecurityService securityService;

    @Override
    public List<ProjectEntity> getAllProjectsEntities() {
        return accessService.getAccessClient().getProjects();
    }

    @Override
    public boolean isProjectAdmin(String projectKey) {
        String username = securityService.currentUsername();
        return securityService.isAdmin() || getAllProjectsEntities().stream()
                .anyMatch(project -> project.getProjectKey().equals(projectKey) && project.getAdmins().contains(username));
    }

    @Override
    public boolean isProjectExists(String projectKey) {
        return getAllProjectsEntities().stream().anyMatch(project -> project.getProjectKey().equals(projectKey));
    }
}
