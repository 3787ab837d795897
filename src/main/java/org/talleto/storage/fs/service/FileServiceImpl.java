/*
 * Maps each RepoPath to a file under the filestore folder of the data directory and refuses paths
 * that normalize outside their repository folder. Item properties live in one JSON file per
 * repository, which is read whole and rewritten whole on every change. The property methods and
 * delete are synchronized on this instance, so read-modify-write cycles of a properties file do
 * not interleave. delete either erases an item or moves it into the trashcan repository and stamps
 * the trash time there, then drops the properties of the item and everything below it.
 */
package org.talleto.storage.fs.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.storage.StorageException;

/**
 * Files under {@code data/filestore}; the properties of a repository's items in {@code data/properties/<repoKey>.json}.
 */
@Service
public class FileServiceImpl implements FileService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A TreeMap keyed by item path, so the JSON lists items sorted and readProperties returns a
     * modifiable map.
     */
    private static final TypeReference<TreeMap<String, Map<String, String>>> PROPERTIES_TYPE = new TypeReference<>() {
    };

    @Override
    public boolean exists(RepoPath path) {
        return getFile(path).exists();
    }

    @Override
    public File getFile(RepoPath path) {
        Path root = dataDir().resolve("filestore").normalize();
        // Normalizing after resolving collapses any .. segments, so the prefix check sees the real
        // target. For example, ../other/x in repo libs resolves to filestore/other/x, which does
        // not start with filestore/libs and is refused.
        Path file = root.resolve(path.getRepoKey()).resolve(path.getPath()).normalize();
        if (!file.startsWith(root.resolve(path.getRepoKey()))) {
            throw new StorageException("Illegal path " + path);
        }
        return file.toFile();
    }

    @Override
    public void write(RepoPath path, InputStream content) {
        try {
            Path file = getFile(path).toPath();
            Files.createDirectories(file.getParent());
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new StorageException("Could not store " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<RepoPath> getChildren(RepoPath folder) {
        // listFiles returns null for a file or a missing item, and that case becomes the empty
        // list.
        File[] children = getFile(folder).listFiles();
        if (children == null) {
            return List.of();
        }
        return Stream.of(children).map(File::getName).sorted()
                .map(name -> RepoPathFactory.create(folder.getRepoKey(), folder.getPath() + "/" + name)).toList();
    }

    @Override
    public List<Path> walk(RepoPath folder) {
        Path root = getFile(folder).toPath();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> items = Files.walk(root)) {
            // Files.walk yields the start folder first, and skip(1) drops it; try-with-resources
            // closes the stream.
            return items.skip(1).toList();
        } catch (IOException e) {
            throw new StorageException("Could not read " + folder + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void delete(RepoPath path, boolean skipTrashcan) {
        Path file = getFile(path).toPath();
        try {
            // A missing item is an error only when moving to the trashcan. With skipTrashcan, a
            // missing item is left alone and only its properties are cleared.
            if (!skipTrashcan && !Files.exists(file)) {
                throw new StorageException("Item not found: " + path);
            }
            // Items already in the trashcan are erased rather than moved into the trashcan again.
            if (skipTrashcan || SystemRepoConfig.TRASHCAN.getRepoKey().equals(path.getRepoKey())) {
                FileSystemUtils.deleteRecursively(file);
            } else {
                RepoPath trashPath = RepoPathFactory.create(SystemRepoConfig.TRASHCAN.getRepoKey(), path.toPath());
                Path target = getFile(trashPath).toPath();
                // Clears any earlier trashed copy at the target, and its properties, before the
                // move. This nested call works because the monitor is reentrant.
                delete(trashPath, true);
                Files.createDirectories(target.getParent());
                Files.move(file, target);
                // The trash time goes into the trashcan repository's properties file, while the
                // cleanup below touches the item's own repository.
                setProperty(trashPath, TRASH_TIME_PROPERTY, String.valueOf(System.currentTimeMillis()));
            }
        } catch (IOException e) {
            throw new StorageException("Could not delete " + path + ": " + e.getMessage(), e);
        }
        Map<String, Map<String, String>> properties = readProperties(path.getRepoKey());
        // Keys are item paths, so this removes the item and all its descendants; deleting a
        // repository root clears all of that repository's properties.
        properties.keySet().removeIf(key -> path.isRoot() || key.equals(path.getPath()) || key.startsWith(path.getPath() + "/"));
        writeProperties(path.getRepoKey(), properties);
    }

    @Override
    public synchronized Map<String, String> getProperties(RepoPath path) {
        return readProperties(path.getRepoKey()).getOrDefault(path.getPath(), Map.of());
    }

    @Override
    public synchronized void setProperty(RepoPath path, String key, String value) {
        Map<String, Map<String, String>> properties = readProperties(path.getRepoKey());
        properties.computeIfAbsent(path.getPath(), p -> new HashMap<>()).put(key, value);
        writeProperties(path.getRepoKey(), properties);
    }

    @Override
    public synchronized void removeProperty(RepoPath path, String key) {
        Map<String, Map<String, String>> properties = readProperties(path.getRepoKey());
        Map<String, String> itemProperties = properties.get(path.getPath());
        if (itemProperties != null && itemProperties.remove(key) != null) {
            // An item left with no properties is dropped from the file, and nothing is written
            // when the key was absent.
            if (itemProperties.isEmpty()) {
                properties.remove(path.getPath());
            }
            writeProperties(path.getRepoKey(), properties);
        }
    }

    private Path dataDir() {
        return ArtifactoryHome.get().getDataDir().toPath();
    }

    private File propertiesFile(String repoKey) {
        return dataDir().resolve("properties").resolve(repoKey + ".json").toFile();
    }

    private Map<String, Map<String, String>> readProperties(String repoKey) {
        File file = propertiesFile(repoKey);
        try {
            // A missing properties file reads as an empty, modifiable map.
            return file.isFile() ? MAPPER.readValue(file, PROPERTIES_TYPE) : new TreeMap<>();
        } catch (IOException e) {
            throw new StorageException("Could not read the properties of " + repoKey, e);
        }
    }

    private void writeProperties(String repoKey, Map<String, Map<String, String>> properties) {
        File file = propertiesFile(repoKey);
        try {
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, properties);
        } catch (IOException e) {
            throw new StorageException("Could not write the properties of " + repoKey, e);
        }
    }
}
