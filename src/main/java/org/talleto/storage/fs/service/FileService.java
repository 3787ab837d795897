package org.talleto.storage.fs.service;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.talleto.repo.RepoPath;

/**
 * The stored files of the repositories, {@code data/filestore/<repoKey>/<path>}, and their properties. Failures are
 * {@link org.talleto.storage.StorageException}s.
 */
public interface FileService {

    boolean exists(RepoPath path);

    /**
     * @return the item's place on disk, whether or not it exists
     */
    File getFile(RepoPath path);

    /**
     * Stores the content at the path, replacing a file that is there.
     */
    void write(RepoPath path, InputStream content);

    /**
     * @return the children of a folder, sorted by name; empty for a file or a missing item
     */
    List<RepoPath> getChildren(RepoPath folder);

    /**
     * @return every file and folder under the folder on disk, the folder itself not included; empty when it is missing
     */
    List<Path> walk(RepoPath folder);

    /**
     * Deletes the item and its properties. Unless {@code skipTrashcan}, the item moves to the trashcan repository,
     * under {@code <repoKey>/<path>}, with the property {@value #TRASH_TIME_PROPERTY}.
     */
    void delete(RepoPath path, boolean skipTrashcan);

    Map<String, String> getProperties(RepoPath path);

    void setProperty(RepoPath path, String key, String value);

    void removeProperty(RepoPath path, String key);

    String TRASH_TIME_PROPERTY = "trash.time";
}
