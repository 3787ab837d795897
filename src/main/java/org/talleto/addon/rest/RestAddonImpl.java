/*
 * Serves a repository file, or a folder zipped, as a REST download. It can also send a progress
 * stream of dots in place of the content. It also deletes a stored build-info together with its
 * artifacts. download checks that the path exists, then builds a StreamingOutput that tells the
 * shutdown service when a transfer starts and ends around the copy. deleteBuild finds the build by
 * name, number and start time. It deletes the artifacts the user may delete, and deletes the
 * build-info file only when every counted artifact went.
 */
package org.talleto.addon.rest;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.jfrog.build.model.BuildDeleteNumberResult;
import com.jfrog.build.model.BuildDeleteNumberResult.Status;
import com.jfrog.build.util.BuildInfoUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.build.service.BuildInfo;
import org.talleto.build.service.InternalBuildService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.resource.artifact.legacy.DownloadResource.Content;
import org.talleto.shutdown.GracefulShutdownService;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.FileService;

@Slf4j
@Component
@RequiredArgsConstructor
public class RestAddonImpl implements RestAddon {

    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final GracefulShutdownService gracefulShutdownService;
    private final InternalBuildService buildService;
    private final SecurityService securityService;

    @Override
    public Response download(String path, Content content, int mark, HttpServletResponse httpResponse) {
        RepoPath repoPath = RepoPathFactory.fromFullPath(path);
        File file = fileService.getFile(repoPath);
        // An unknown repository key (config is null) and a missing file both answer not found,
        // before any content option is looked at.
        if (repositoryService.getRepoConfigByKey(repoPath.getRepoKey()) == null || !file.exists()) {
            throw new NotFoundException("Could not find " + path);
        }
        // Content.none turns the call into an existence probe: it answers 200 with no body.
        if (content == Content.none) {
            return Response.ok().build();
        }
        // Read once here, because the lambda and the file name below must agree on whether a zip
        // is sent.
        boolean folder = file.isDirectory();
        StreamingOutput body = out -> {
            // The finally pairs each started transfer with transferEnded, even when the copy
            // throws.
            gracefulShutdownService.transferStarted();
            try {
                // A mark of zero or less falls back to 1 << 20 = 1,048,576 bytes per dot, which
                // also keeps the division in ProgressStream off zero.
                ProgressStream progress = content == Content.progress ? new ProgressStream(out, mark > 0 ? mark : 1 << 20) : null;
                OutputStream target = progress != null ? progress : out;
                if (folder) {
                    zip(file.toPath(), target);
                } else {
                    Files.copy(file.toPath(), target);
                }
                if (progress != null) {
                    // Written to out directly, not through the progress stream, so it is sent as
                    // text and not counted. For example, 3,000,000 bytes at the default mark gives
                    // two dots, then "Completed: 3000000 bytes".
                    out.write(("\nCompleted: " + progress.count + " bytes\n").getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                gracefulShutdownService.transferEnded();
            }
        };
        if (content == Content.progress) {
            return Response.ok(body, MediaType.TEXT_PLAIN_TYPE).build();
        }
        // The repository root takes the repository key as its name. A folder gets ".zip" added, so
        // the root of repo "libs" downloads as "libs.zip".
        String name = (repoPath.isRoot() ? repoPath.getRepoKey() : repoPath.getName()) + (folder ? ".zip" : "");
        return Response.ok(body, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"").build();
    }

    @Override
    public BuildDeleteNumberResult deleteBuild(String repoKey, String buildName, String buildNumber, String startedFormatted,
            boolean dryRun, boolean deleteArtifacts, boolean skipTrashcan) {
        // Times are compared as millis, so a differently formatted string for the same instant
        // still matches.
        long started = BuildInfoUtils.parseBuildTime(startedFormatted);
        // Only the first match, in the map's order, is deleted when several stored build-infos
        // share name, number and start.
        Map.Entry<RepoPath, BuildInfo> build = buildService.getBuilds(repoKey).entrySet().stream()
                .filter(entry -> entry.getValue().name().equals(buildName) && entry.getValue().number().equals(buildNumber)
                        && entry.getValue().startedMillis() == started)
                .findFirst().orElseThrow(() -> new NotFoundException(
                        "No build " + buildName + "/" + buildNumber + " started " + startedFormatted + " in " + repoKey));
        // Artifacts gone already (an earlier partial delete) are not counted
        List<RepoPath> artifacts = !deleteArtifacts ? List.of() : build.getValue().artifacts().stream()
                .map(RepoPathFactory::fromFullPath).filter(fileService::exists).toList();
        List<String> deleted = new ArrayList<>();
        for (RepoPath artifact : artifacts) {
            // An artifact the user may not administer is skipped and counts as not deleted, so the
            // result becomes FAILURE_ARTIFACTS.
            if (!securityService.isProjectAdmin(artifact)) {
                log.warn("{} may not delete the build artifact {}", securityService.currentUsername(), artifact);
                continue;
            }
            try {
                // In a dry run the path is still recorded, so the result lists what would be
                // deleted.
                if (!dryRun) {
                    fileService.delete(artifact, skipTrashcan);
                }
                deleted.add(artifact.toPath());
            } catch (StorageException e) {
                log.warn("Could not delete the build artifact {}: {}", artifact, e.getMessage());
            }
        }
        // With 5 existing artifacts and 4 deleted, the status is FAILURE_ARTIFACTS and the
        // build-info stays, so a later call can find the build again. With deleteArtifacts false
        // the list is empty, 0 < 0 is false, and the status is SUCCESS.
        Status status = deleted.size() < artifacts.size() ? Status.FAILURE_ARTIFACTS : Status.SUCCESS;
        if (status == Status.SUCCESS && !dryRun) {
            try {
                fileService.delete(build.getKey(), skipTrashcan);
            } catch (StorageException e) {
                log.warn("Could not delete the build-info {}: {}", build.getKey(), e.getMessage());
                status = Status.FAILURE_BUILD_INFO;
            }
        }
        return new BuildDeleteNumberResult(status, artifacts.size(), deleted.size(), deleted);
    }

    /**
     * Only regular files become entries, so empty folders do not appear. Sorting fixes the entry
     * order.
     */
    private static void zip(Path folder, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        List<Path> files;
        try (Stream<Path> items = Files.walk(folder)) {
            files = items.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            // Entry names are relative and use '/': the file /a/b/c.txt under folder /a becomes
            // "b/c.txt".
            zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
            Files.copy(file, zip);
            zip.closeEntry();
        }
        // finish, not close, leaves the underlying stream open for the completion line and for the
        // response itself.
        zip.finish();
    }

    /**
     * Writes a {@code .} for every {@code mark} bytes written to it, instead of the bytes.
     */
    private static class ProgressStream extends FilterOutputStream {
        private final int mark;
        /**
         * Total bytes passed in. It is read after the copy for the completion line.
         */
        private long count;

        ProgressStream(OutputStream out, int mark) {
            super(out);
            this.mark = mark;
        }

        @Override
        public void write(int b) throws IOException {
            // Single bytes go through the array method, so all counting happens in one place.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counts the mark boundaries this write crosses. With count=900, len=300 and
            // mark=1000, (1200/1000) - (900/1000) = 1 dot. The bytes themselves are never
            // forwarded.
            for (long marks = (count + len) / mark - count / mark; marks > 0; marks--) {
                out.write('.');
            }
            count += len;
        }
    }
}
