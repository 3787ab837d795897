/*
 * Tracks failed binary-fetch tasks in the shared task collection of FederationState. Every public
 * method first goes through failed(), which rejects a missing or non-federated repository and
 * narrows the tasks to that repository and optionally one SHA-1. A replay removes the selected
 * tasks and runs each again through run(), which adds a task back only when no regular file in the
 * repository hashes to its SHA-1.
 */
package org.talleto.federation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.federation.rtfs.FederationState.Task;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.storage.fs.service.FileService;

/**
 * A binary task fetches a binary (by SHA-1) into a federated repository from its members. The members of the
 * federation stand-in hold no binaries: a task is done when the repository already stores a file of that SHA-1, else
 * it fails and is kept with the failed tasks of {@link FederationState}.
 */
@Service
@RequiredArgsConstructor
public class FederatedBinaryTasksServiceImpl implements FederatedBinaryTasksService {

    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final FederationState state;

    /**
     * Publishes this service through FederationServiceProxy, as a lambda that always returns the
     * injected instance.
     */
    @Bean
    static FederationServiceProxy<FederatedBinaryTasksService> federatedBinariesTasksServiceProxy(FederatedBinaryTasksService service) {
        return () -> service;
    }

    @Override
    public List<Task> getFailingTasks(String repoKey, Integer limit, Integer page) {
        int size = limit == null ? Integer.MAX_VALUE : limit;
        // The skip is computed in long so page times size cannot overflow int: page 3 with limit
        // 50 skips 150 tasks and returns the next 50.
        return failed(repoKey, null).skip(page == null ? 0 : (long) page * size).limit(size).toList();
    }

    @Override
    public int replayTasks(String repoKey, String sha1) {
        List<Task> tasks = failed(repoKey, sha1).toList();
        // Removal must come before running, because run() adds back each task whose binary is
        // still missing, and a later removal would drop it again.
        state.getTasks().removeAll(tasks);
        tasks.forEach(this::run);
        // Counts the tasks run, whether or not their binary was found.
        return tasks.size();
    }

    @Override
    public int deleteRepoFailedTasksByBinary(String repoKey, String sha1) {
        List<Task> tasks = failed(repoKey, sha1).toList();
        state.getTasks().removeAll(tasks);
        return tasks.size();
    }

    @Override
    public FederatedArtifactsStatusInfo getBinariesTasksInfo(String repoKey) {
        return new FederatedArtifactsStatusInfo(repoKey, null, failed(repoKey, null).count());
    }

    /**
     * Keeps the task as failed unless the repository stores its binary.
     */
    public void run(Task task) {
        // Hashes regular files one at a time and stops at the first match; the comparison ignores
        // case, so upper- and lowercase hex both match.
        if (fileService.walk(RepoPathFactory.create(task.repoKey())).stream().filter(Files::isRegularFile)
                .noneMatch(file -> sha1(file).equalsIgnoreCase(task.sha1()))) {
            state.getTasks().add(task);
        }
    }

    private Stream<Task> failed(String repoKey, String sha1) {
        RepoConfig repo = repositoryService.getRepoConfigByKey(repoKey);
        // A missing repository and a non-federated one give the same 400 error.
        if (repo == null || !RepoConfig.FEDERATED.equals(repo.getType())) {
            throw new BadRequestException("Repository '%s' is not federated".formatted(repoKey));
        }
        return state.getTasks().stream().filter(task -> task.repoKey().equals(repoKey)
                && (StringUtils.isBlank(sha1) || task.sha1().equalsIgnoreCase(sha1)));
    }

    @SuppressWarnings("deprecation")
    private static String sha1(Path file) {
        try {
            // The result is lowercase hex; an IOException leaves the stream as an
            // UncheckedIOException.
            return MoreFiles.asByteSource(file).hash(Hashing.sha1()).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
