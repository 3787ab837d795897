/*
 * Runs air-gap release bundle imports and exports. The request thread validates the input and
 * records an in-progress state; a two-thread pool then reads or writes the zip and records the
 * outcome. Imports are tracked in imports under name/version, going INPROGRESS, then
 * CLOSE_INPROGRESS once the artifacts are written, then COMPLETE or FAILED. Exports are tracked in
 * exports under the archive's repo path, going IN_PROGRESS, then COMPLETED or FAILED. A second
 * start of an import or export still in progress is a ConflictException.
 */
package org.talleto.addon.release.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.annotation.PreDestroy;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleException;
import org.talleto.addon.release.bundle.airgap.AirGapReleaseBundleValidationException;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse.Status;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleExportStatusModel;
import org.talleto.api.rest.release.airgap.AirGapReleaseBundleStatus;
import org.talleto.api.rest.release.airgap.ArtifactoryAirGapV2RequestModel;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.FileService;

import static org.talleto.addon.release.bundle.ReleaseBundleManifest.FILE_NAME;
import static org.talleto.addon.release.bundle.ReleaseBundleManifest.V1_REPO;
import static org.talleto.addon.release.bundle.ReleaseBundleManifest.manifestPath;

/**
 * Release bundles are manifests at {@code <repoKey>/<name>/<version>/release-bundle.json} naming stored artifacts. An
 * air-gap archive is a zip of the manifest and, under {@code artifacts/}, each artifact at its {@code <repoKey>/<path>}.
 * An export stores it as {@code <repoKey>/<name>/<version>/<name>-<version>.zip}; an import stores the artifacts at
 * their paths and the manifest in the v1 repository. States are kept in memory while the server runs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReleaseBundleAddonImpl implements ReleaseBundleAddon {

    /**
     * Accepts a name or version made of word characters, '.', '+' and '-' that doesn't start with
     * a dot: 1.2.0 and my-app pass, while .hidden, ../x and a/b fail, so each stays one path
     * segment.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\w+-][\\w.+-]*");
    private static final String ARTIFACTS = "artifacts/";

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    /**
     * At most two imports or exports run at once; further ones wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Export states are keyed by the export archive's repo path string, import states by
     * name/version; both live only in memory.
     */
    private final Map<String, AirGapReleaseBundleExportStatusModel> exports = new ConcurrentHashMap<>();
    private final Map<String, Status> imports = new ConcurrentHashMap<>();

    @PreDestroy
    void stop() {
        // Interrupts running tasks and drops queued ones at shutdown.
        executor.shutdownNow();
    }

    @Override
    public void airGapReleaseBundleImport(InputStream in, boolean dryRun) throws AirGapReleaseBundleException {
        File archive = null;
        try {
            // The stream is copied to a temp file because ZipFile needs a file, and the import
            // itself runs after this call returns.
            archive = File.createTempFile("release-bundle", ".zip");
            Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (archive != null) {
                archive.delete();
            }
            throw new AirGapReleaseBundleException("Could not receive the archive: " + e.getMessage(), e);
        }
        // From here the temp archive is owned by importArchive, which deletes it unless it hands
        // it to the background store.
        importArchive(archive, dryRun, true);
    }

    @Override
    public void airGapReleaseBundleFileSystemImport(File importFile, boolean dryRun) throws AirGapReleaseBundleException {
        // temporary is false, so the caller's file is read but never deleted.
        importArchive(importFile, dryRun, false);
    }

    @Override
    public CloseTransactionStatusResponse checkCloseTransactionStatus(String name, String version) {
        // With no in-memory state, as after a restart, the check falls back to storage: a stored
        // v1 manifest counts as a completed import, since store writes the manifest last.
        Status status = imports.get(name + "/" + version);
        if (status == null) {
            if (!fileService.exists(manifestPath(V1_REPO, name, version))) {
                throw new NotFoundException("No import of release bundle " + name + "/" + version);
            }
            status = Status.COMPLETE;
        }
        return new CloseTransactionStatusResponse(status);
    }

    @Override
    public void triggerAirGapReleaseBundleExport(String name, String version) throws AirGapReleaseBundleException {
        // v1 bundles live in the v1 repository and get no project check.
        export(V1_REPO, name, version, null);
    }

    @Override
    public void triggerAirGapReleaseBundleV2Export(String name, String version, String storingRepository, String projectKey,
            ArtifactoryAirGapV2RequestModel request) throws AirGapReleaseBundleException {
        export(storingRepository, name, version, projectKey);
    }

    @Override
    public void deleteReleaseBundleExportedFile(String name, String version) throws AirGapReleaseBundleException {
        deleteExport(V1_REPO, name, version, null);
    }

    @Override
    public void deleteReleaseBundleV2ExportedFile(String name, String version, String storingRepository, String projectKey)
            throws AirGapReleaseBundleException {
        deleteExport(storingRepository, name, version, projectKey);
    }

    @Override
    public AirGapReleaseBundleExportStatusModel getAirGapExportStatus(String name, String version, String artifactoryUrl)
            throws AirGapReleaseBundleException {
        return exportStatus(V1_REPO, name, version, null, artifactoryUrl);
    }

    @Override
    public AirGapReleaseBundleExportStatusModel getAirGapV2ExportStatus(String name, String version, String storingRepository,
            String projectKey, String artifactoryUrl) throws AirGapReleaseBundleException {
        return exportStatus(storingRepository, name, version, projectKey, artifactoryUrl);
    }

    private void importArchive(File archive, boolean dryRun, boolean temporary) throws AirGapReleaseBundleException {
        // Tracks whether the background store took over the archive; until then the finally block
        // owns its deletion, which covers dry runs, invalid archives and conflicts.
        boolean submitted = false;
        try {
            ReleaseBundleManifest manifest = validate(archive);
            if (!dryRun) {
                String key = manifest.name() + "/" + manifest.version();
                // compute makes the check and the INPROGRESS mark one atomic step per key; a
                // ConflictException thrown inside propagates and leaves the mapping unchanged. A
                // COMPLETE or FAILED import may be run again.
                imports.compute(key, (k, status) -> {
                    if (status == Status.INPROGRESS || status == Status.CLOSE_INPROGRESS) {
                        throw new ConflictException("Release bundle " + key + " is being imported");
                    }
                    return Status.INPROGRESS;
                });
                // The state is set before execute, and submitted is set only once execute returns,
                // so a rejected task still has its temporary archive deleted.
                executor.execute(() -> store(archive, manifest, key, temporary));
                submitted = true;
            }
        } finally {
            if (temporary && !submitted) {
                archive.delete();
            }
        }
    }

    private ReleaseBundleManifest validate(File archive) throws AirGapReleaseBundleValidationException {
        // Checks the whole archive before anything is stored. It needs a manifest entry with a
        // valid name and version and a non-null artifact list, and each listed artifact must have
        // an artifacts/ entry and a path below a repository root.
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry(FILE_NAME);
            if (entry == null) {
                throw new AirGapReleaseBundleValidationException("The archive holds no " + FILE_NAME);
            }
            ReleaseBundleManifest manifest = objectMapper.readValue(zip.getInputStream(entry), ReleaseBundleManifest.class);
            if (manifest == null || manifest.artifacts() == null || !isName(manifest.name()) || !isName(manifest.version())) {
                throw new AirGapReleaseBundleValidationException("The manifest needs a name, a version and its artifacts");
            }
            for (String artifact : manifest.artifacts()) {
                if (zip.getEntry(ARTIFACTS + artifact) == null || RepoPathFactory.fromFullPath(artifact).isRoot()) {
                    throw new AirGapReleaseBundleValidationException("The archive lacks the artifact " + artifact);
                }
                fileService.getFile(RepoPathFactory.fromFullPath(artifact));
            }
            return manifest;
        } catch (IOException | StorageException e) {
            throw new AirGapReleaseBundleValidationException("Not a valid release bundle archive: " + e.getMessage());
        }
    }

    private static boolean isName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    private void store(File archive, ReleaseBundleManifest manifest, String key, boolean temporary) {
        // Artifacts are written first and the manifest last, so a stored manifest in the v1
        // repository marks a finished import; a failure midway can leave some artifacts written
        // with no manifest.
        try (ZipFile zip = new ZipFile(archive)) {
            for (String artifact : manifest.artifacts()) {
                try (InputStream in = zip.getInputStream(zip.getEntry(ARTIFACTS + artifact))) {
                    fileService.write(RepoPathFactory.fromFullPath(artifact), in);
                }
            }
            imports.put(key, Status.CLOSE_INPROGRESS);
            try (InputStream in = zip.getInputStream(zip.getEntry(FILE_NAME))) {
                fileService.write(manifestPath(V1_REPO, manifest.name(), manifest.version()), in);
            }
            imports.put(key, Status.COMPLETE);
            log.info("Imported release bundle {}", key);
        } catch (IOException | RuntimeException e) {
            imports.put(key, Status.FAILED);
            log.error("Import of release bundle {} failed: {}", key, e.getMessage(), e);
        } finally {
            // This runs on the pool thread, so the temp archive from a streamed import is deleted
            // only after it has been read.
            if (temporary) {
                archive.delete();
            }
        }
    }

    private void export(String repoKey, String name, String version, String project) throws AirGapReleaseBundleException {
        // readManifest throws NotFoundException before any state is set when the manifest is
        // missing or belongs to another project.
        ReleaseBundleManifest manifest = readManifest(repoKey, name, version, project);
        RepoPath target = exportPath(repoKey, name, version);
        // Keying by the archive path means a v1 and a v2 export of the same name and version in
        // different repositories are tracked apart.
        String key = target.toPath();
        // Same atomic check-and-mark as for imports: a COMPLETED or FAILED export is replaced and
        // run again.
        exports.compute(key, (k, state) -> {
            if (state != null && state.status() == AirGapReleaseBundleStatus.IN_PROGRESS) {
                throw new ConflictException("Release bundle " + name + "/" + version + " is being exported");
            }
            return new AirGapReleaseBundleExportStatusModel(AirGapReleaseBundleStatus.IN_PROGRESS, null, null);
        });
        executor.execute(() -> {
            File archive = null;
            try {
                archive = File.createTempFile("release-bundle", ".zip");
                // The archive is built in a temp file and copied to the target only once complete,
                // so an artifact missing halfway fails the export before anything is written to
                // the target.
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                    zip.putNextEntry(new ZipEntry(FILE_NAME));
                    Files.copy(fileService.getFile(manifestPath(repoKey, name, version)).toPath(), zip);
                    for (String artifact : manifest.artifacts()) {
                        File file = fileService.getFile(RepoPathFactory.fromFullPath(artifact));
                        // A listed artifact that is not a regular file fails the export, with its
                        // path in the message.
                        if (!file.isFile()) {
                            throw new IOException("Artifact " + artifact + " not found");
                        }
                        zip.putNextEntry(new ZipEntry(ARTIFACTS + artifact));
                        Files.copy(file.toPath(), zip);
                    }
                }
                try (InputStream in = new FileInputStream(archive)) {
                    fileService.write(target, in);
                }
                // Stored states carry no download URL; exportStatus adds it when asked.
                exports.put(key, new AirGapReleaseBundleExportStatusModel(AirGapReleaseBundleStatus.COMPLETED, null, null));
            } catch (IOException | RuntimeException e) {
                exports.put(key, new AirGapReleaseBundleExportStatusModel(AirGapReleaseBundleStatus.FAILED, null, e.getMessage()));
                log.error("Export of release bundle {}/{} failed: {}", name, version, e.getMessage(), e);
            } finally {
                if (archive != null) {
                    archive.delete();
                }
            }
        });
    }

    private AirGapReleaseBundleExportStatusModel exportStatus(String repoKey, String name, String version, String project,
            String artifactoryUrl) throws AirGapReleaseBundleException {
        readManifest(repoKey, name, version, project);
        RepoPath target = exportPath(repoKey, name, version);
        AirGapReleaseBundleExportStatusModel state = exports.get(target.toPath());
        // With no state in memory, as after a restart, an existing archive counts as completed.
        if (state == null && !fileService.exists(target)) {
            throw new NotFoundException("Release bundle " + name + "/" + version + " has not been exported");
        }
        if (state == null || state.status() == AirGapReleaseBundleStatus.COMPLETED) {
            return new AirGapReleaseBundleExportStatusModel(AirGapReleaseBundleStatus.COMPLETED,
                    artifactoryUrl + "/api/download/" + target.toPath(), null);
        }
        return state;
    }

    private void deleteExport(String repoKey, String name, String version, String project) throws AirGapReleaseBundleException {
        readManifest(repoKey, name, version, project);
        RepoPath target = exportPath(repoKey, name, version);
        AirGapReleaseBundleExportStatusModel state = exports.get(target.toPath());
        // removes only the state read: an export started meanwhile keeps its IN_PROGRESS
        if (state != null && (state.status() == AirGapReleaseBundleStatus.IN_PROGRESS || !exports.remove(target.toPath(), state))) {
            throw new ConflictException("Release bundle " + name + "/" + version + " is being exported");
        }
        // A FAILED export with no archive just loses its state; only when neither a state nor an
        // archive exists is it a NotFoundException.
        if (fileService.exists(target)) {
            fileService.delete(target, true);
        } else if (state == null) {
            throw new NotFoundException("Release bundle " + name + "/" + version + " has not been exported");
        }
    }

    private ReleaseBundleManifest readManifest(String repoKey, String name, String version, String project)
            throws AirGapReleaseBundleException {
        // readManifest is the common gate of export, status and delete.
        File file = fileService.getFile(manifestPath(repoKey, name, version));
        if (!file.isFile()) {
            throw new NotFoundException("Release bundle " + name + "/" + version + " not found in " + repoKey);
        }
        try {
            ReleaseBundleManifest manifest = objectMapper.readValue(file, ReleaseBundleManifest.class);
            // Checked only for v2 calls, which pass a project; a manifest with no project belongs
            // to default, so project default matches it and p1 does not.
            if (project != null && !project.equals(Objects.requireNonNullElse(manifest.project(), "default"))) {
                throw new NotFoundException("Release bundle " + name + "/" + version + " not found in project " + project);
            }
            return manifest;
        } catch (IOException e) {
            throw new AirGapReleaseBundleException("Unreadable manifest of release bundle " + name + "/" + version, e);
        }
    }

    private static RepoPath exportPath(String repoKey, String name, String version) {
        // E.g. repository release-bundles, name app and version 1.0 give app/1.0/app-1.0.zip in
        // that repository, next to the manifest.
        return RepoPathFactory.create(repoKey, name + "/" + version + "/" + name + "-" + version + ".zip");
    }
}
