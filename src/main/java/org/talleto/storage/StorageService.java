/*
 * Builds and caches a file and folder summary over each configured repository plus the trashcan.
 * Each repository's stored items are walked through FileService, and their counts and bytes are
 * summed into totals that replace the cached summary. A calculation runs through the locks service
 * under storage/summary and the instance's monitor. It can start in the background, be called
 * directly, or happen on the first read.
 */
package org.talleto.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.storage.db.DbService;
import org.talleto.storage.fs.service.FileService;

/**
 * The storage summary of the repositories' stored files, as last calculated.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StorageService {

    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final DbService db;
    /**
     * Volatile, so a summary built on another thread is visible to readers. It is null until the
     * first calculation.
     */
    private volatile StorageSummary storageSummary;

    public void calculateStorageSummaryAsync() {
        // Runs on a virtual thread. Runtime failures are logged there, because no caller waits for
        // the result.
        Thread.startVirtualThread(() -> {
            try {
                calculateStorageSummary();
            } catch (RuntimeException e) {
                log.error("Could not calculate the storage summary", e);
            }
        });
    }

    /**
     * @return the last calculated summary; calculated now when there is none yet
     */
    public StorageSummary getStorageSummary() {
        // A first read blocks for a full calculation. Later reads return the cached summary,
        // however old it is.
        if (storageSummary == null) {
            calculateStorageSummary();
        }
        return storageSummary;
    }

    /**
     * The calculation: the declared repositories and the trashcan, under the native lock storage/summary.
     */
    public void calculateStorageSummary() {
        // calculate is synchronized, so calculations within this process run one at a time.
        db.locks().runLocked("storage", "summary", this::calculate);
    }

    private synchronized void calculate() {
        // The trashcan is summarized last, with the type "system".
        List<RepoStorageSummary> repos = Stream.concat(
                        repositoryService.getRepoConfigs().stream().map(repo -> summarize(repo.getKey(), repo.getType())),
                        Stream.of(summarize(SystemRepoConfig.TRASHCAN.getRepoKey(), "system")))
                .toList();
        // Totals are sums over every entry; for example, 3 files in one repository and 2 in the
        // trashcan give filesCount 5.
        storageSummary = new StorageSummary(repos,
                repos.stream().mapToLong(RepoStorageSummary::filesCount).sum(),
                repos.stream().mapToLong(RepoStorageSummary::foldersCount).sum(),
                repos.stream().mapToLong(RepoStorageSummary::usedSpaceInBytes).sum(),
                System.currentTimeMillis());
        log.info("Storage summary calculated: {} files, {} bytes", storageSummary.filesCount(), storageSummary.usedSpaceInBytes());
    }

    /**
     * Counts the files and folders (the root not included) of a repository and the bytes of its files.
     */
    public RepoStorageSummary summarize(String repoKey, String repoType) {
        List<Path> items = fileService.walk(RepoPathFactory.create(repoKey));
        long folders = items.stream().filter(Files::isDirectory).count();
        // Sizes are read from the file system at walk time, and only regular files add bytes.
        long size = items.stream().filter(Files::isRegularFile).mapToLong(item -> item.toFile().length()).sum();
        // Every walked item that is not a directory counts as a file; for example, 10 items with 4
        // folders give 6 files.
        return new RepoStorageSummary(repoKey, repoType, items.size() - folders, folders, size);
    }

    public record StorageSummary(List<RepoStorageSummary> repositoriesSummaryList, long filesCount, long foldersCount,
                                 long usedSpaceInBytes, long calculatedAt) {
    }

    public record RepoStorageSummary(String repoKey, String repoType, long filesCount, long foldersCount,
                                     long usedSpaceInBytes) {
    }
}
