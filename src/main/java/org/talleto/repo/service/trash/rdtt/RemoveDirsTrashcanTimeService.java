/*
 * Clears the trash-time property from trashcan folders. execute starts a virtual thread that takes
 * a named database lock and runs removeDirsTrashcanTime, which lists every matching folder first
 * and then clears them batch by batch with pauses between.
 */
package org.talleto.repo.service.trash.rdtt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import com.google.common.collect.Lists;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.storage.db.DbService;
import org.talleto.storage.fs.service.FileService;

/**
 * Removes the trashcan-time property from the folders in the trashcan, in batches, in the background.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RemoveDirsTrashcanTimeService {

    private final FileService fileService;
    private final DbService db;

    /**
     * Submits the task: batches of {@code batchSize} (default 1000) folders, {@code pauseBetweenBatchesMs} (default
     * 100) between them, at most {@code batchesCount} batches (default all), under the native lock
     * trashcan/removeDirsTrashcanTime.
     */
    public void execute(Integer batchSize, Long pauseBetweenBatchesMs, Integer batchesCount) {
        // execute returns at once; any exception, including an interrupt during a pause, is logged
        // here and never reaches the caller.
        Thread.startVirtualThread(() -> db.locks().runLocked("trashcan", "removeDirsTrashcanTime", () -> {
            try {
                removeDirsTrashcanTime(Objects.requireNonNullElse(batchSize, 1000),
                        Objects.requireNonNullElse(pauseBetweenBatchesMs, 100L),
                        Objects.requireNonNullElse(batchesCount, Integer.MAX_VALUE));
            } catch (Exception e) {
                log.error("Remove Directories Trashcan Time task failed", e);
            }
        }));
    }

    public void removeDirsTrashcanTime(int batchSize, long pauseBetweenBatchesMs, int batchesCount)
            throws InterruptedException {
        String trashKey = SystemRepoConfig.TRASHCAN.getRepoKey();
        Path root = fileService.getFile(RepoPathFactory.create(trashKey)).toPath();
        // Folders are chosen once, before any removal, so folders that gain the property during
        // the run wait for a later run; paths are made relative to the trashcan root.
        List<RepoPath> folders = fileService.walk(RepoPathFactory.create(trashKey)).stream().filter(Files::isDirectory)
                .map(folder -> RepoPathFactory.create(trashKey, root.relativize(folder).toString()))
                .filter(folder -> fileService.getProperties(folder).containsKey(FileService.TRASH_TIME_PROPERTY))
                .toList();
        // The last batch may be smaller, e.g. 2500 folders with size 1000 give 1000, 1000 and 500,
        // and batchesCount 2 then stops after 2000; a batch size of 0 or less makes partition
        // throw.
        List<List<RepoPath>> batches = Lists.partition(folders, batchSize);
        for (int i = 0; i < Math.min(batches.size(), batchesCount); i++) {
            // The pause falls only between batches, never before the first.
            if (i > 0) {
                Thread.sleep(pauseBetweenBatchesMs);
            }
            batches.get(i).forEach(folder -> fileService.removeProperty(folder, FileService.TRASH_TIME_PROPERTY));
            log.info("Removed the trashcan time of {} folders (batch {})", batches.get(i).size(), i + 1);
        }
    }
}
