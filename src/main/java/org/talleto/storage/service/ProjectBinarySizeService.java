package org.talleto.storage.service;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.project.ProjectEntity;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.service.ProjectSizeEntry.Status;

/**
 * The binary storage size of each project: the bytes stored in the repositories of the project, as last calculated.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectBinarySizeService {

    private final AccessService accessService;
    private final RepositoryService repositoryService;
    private final StorageService storageService;
    private final DbService db;
    private final Map<String, ProjectBinarySizeInfo> sizes = new ConcurrentHashMap<>();

    public List<ProjectBinarySizeInfo> getAllProjectsBinaryStorage() {
        return sizes.values().stream().sorted(Comparator.comparing(ProjectBinarySizeInfo::project)).toList();
    }

    /**
     * @return the last calculation for the project, null when it was never calculated
     */
    public ProjectBinarySizeInfo getProjectBinarySizeInfo(String projectKey) {
        return sizes.get(projectKey);
    }

    /**
     * Marks every project pending and calculates their sizes in the background, under the native lock
     * storage/projectSizes.
     */
    public void calculateAllProjectsSizes() {
        List<ProjectEntity> projects = accessService.getAccessClient().getProjects();
        projects.forEach(project -> record(project.getProjectKey(), new ProjectSizeEntry(Status.PENDING, 0)));
        Thread.startVirtualThread(() -> db.locks().runLocked("storage", "projectSizes", () -> calculateProjectsSizes(projects)));
    }

    /**
     * The calculation; a project whose size cannot be read is recorded as failed.
     */
    public void calculateProjectsSizes(List<ProjectEntity> projects) {
        for (ProjectEntity project : projects) {
            ProjectSizeEntry entry;
            try {
                entry = new ProjectSizeEntry(Status.SUCCESS, repositoryService.getRepoConfigs().stream()
                        .filter(repo -> project.getProjectKey().equals(repo.getProjectKey()))
                        .mapToLong(repo -> storageService.summarize(repo.getKey(), repo.getType()).usedSpaceInBytes())
                        .sum());
            } catch (RuntimeException e) {
                log.warn("Could not calculate the size of project {}", project.getProjectKey(), e);
                entry = new ProjectSizeEntry(Status.FAILED, 0);
            }
            record(project.getProjectKey(), entry);
        }
    }

    private void record(String projectKey, ProjectSizeEntry entry) {
        sizes.put(projectKey, new ProjectBinarySizeInfo(projectKey, entry, System.currentTimeMillis()));
    }

    public record ProjectBinarySizeInfo(String project, ProjectSizeEntry projectSizeStatus, long calculationTimestamp) {
    }
}
