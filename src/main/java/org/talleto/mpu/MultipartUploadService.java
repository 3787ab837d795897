package org.talleto.mpu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.http.OutboundHttpClient;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.shutdown.GracefulShutdownService;
import org.talleto.standin.ObjectStorageServer;
import org.talleto.storage.fs.service.FileService;

/**
 * Multipart uploads: the client PUTs the parts to the object storage, then this joins them in part order, checks
 * the SHA-1 and deploys the file. Each upload has its own access token, with which the client reaches it.
 */
@Slf4j
@Service
public class MultipartUploadService {

    private static final String SCOPE = "internal:mpu:x";

    private final AccessService accessService;
    private final RepositoryService repositoryService;
    private final FileService fileService;
    private final GracefulShutdownService gracefulShutdownService;
    private final ObjectStorageServer objectStorage;
    private final OutboundHttpClient httpClient;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public MultipartUploadService(AccessService accessService, RepositoryService repositoryService,
            FileService fileService, GracefulShutdownService gracefulShutdownService, OutboundHttpClient httpClient)
            throws IOException {
        this.accessService = accessService;
        this.repositoryService = repositoryService;
        this.fileService = fileService;
        this.gracefulShutdownService = gracefulShutdownService;
        this.httpClient = httpClient;
        objectStorage = new ObjectStorageServer(ArtifactoryHome.get().getDataDir().toPath().resolve("objectstorage"));
    }

    @PreDestroy
    void stop() {
        objectStorage.stop();
    }

    /**
     * @return a new token with scope {@value #SCOPE} for a new upload to {@code repoKey/repoPath}
     */
    public String generateToken(String repoKey, String repoPath, int partSizeMB) {
        if (repositoryService.getRepoConfigByKey(repoKey) == null) {
            throw new NotFoundException("Repository " + repoKey + " not found");
        }
        String token = UUID.randomUUID().toString();
        accessService.getAccessClient().addToken(
                new AccessClient.Token(token, AuthenticationHelper.getAuthentication().getUsername(), List.of(SCOPE)));
        uploads.put(token, new Upload(RepoPathFactory.create(repoKey, repoPath), UUID.randomUUID().toString(), new MpuTask()));
        return token;
    }

    public boolean isFeatureEnabled() {
        return ConstantValues.mpuEnabled.getBoolean();
    }

    /**
     * @return the object storage URL to PUT the part to
     */
    public String urlPart(int partNumber) {
        return objectStorage.getUrl() + "/" + upload().id() + "/" + partNumber;
    }

    /**
     * Starts joining the parts and deploying the file in the background; {@link #status()} follows it.
     */
    public void complete(HttpServletResponse response, String sha1) {
        Upload upload = upload();
        MpuTask task = upload.task();
        task.setStatus(MpuTask.Status.PROCESSING);
        task.setError(null);
        gracefulShutdownService.transferStarted();
        Thread.startVirtualThread(() -> {
            try {
                join(upload, sha1);
                task.setStatus(MpuTask.Status.COMPLETED);
            } catch (Exception e) {
                log.warn("Multipart upload to {} failed: {}", upload.target(), e.getMessage());
                task.setError(e.getMessage());
                task.setStatus(MpuTask.Status.FAILED);
            } finally {
                gracefulShutdownService.transferEnded();
            }
        });
    }

    private void join(Upload upload, String sha1) throws Exception {
        List<String> parts;
        try (InputStream list = storage("GET", upload.id() + "/").body()) {
            parts = new String(list.readAllBytes()).lines().sorted(Comparator.comparingInt(Integer::parseInt)).toList();
        }
        if (parts.isEmpty()) {
            throw new IOException("No part was uploaded");
        }
        Path joined = Files.createTempFile("mpu", null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (OutputStream out = new DigestOutputStream(Files.newOutputStream(joined), digest)) {
                for (int i = 0; i < parts.size(); i++) {
                    try (InputStream part = storage("GET", upload.id() + "/" + parts.get(i)).body()) {
                        part.transferTo(out);
                    }
                    upload.task().setProgress(90 * (i + 1) / parts.size());
                }
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            if (!actual.equalsIgnoreCase(sha1)) {
                throw new IOException("Checksum mismatch: expected " + sha1 + " but the parts give " + actual);
            }
            try (InputStream in = Files.newInputStream(joined)) {
                fileService.write(upload.target(), in);
            }
            upload.task().setSha1(actual);
            upload.task().setProgress(100);
            storage("DELETE", upload.id());
        } finally {
            Files.delete(joined);
        }
    }

    public MultipartStatusResult status() {
        MpuTask task = upload().task();
        return new MultipartStatusResult(task, task.getSha1(), task.getError());
    }

    /**
     * Drops the upload, its parts and its token.
     */
    public void abort() {
        String token = token();
        Upload upload = upload();
        uploads.remove(token);
        accessService.getAccessClient().revokeToken(token);
        try {
            storage("DELETE", upload.id());
        } catch (Exception e) {
            log.warn("Could not delete the parts of the upload to {}: {}", upload.target(), e.getMessage());
        }
    }

    private HttpResponse<InputStream> storage(String method, String key) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = httpClient.send(HttpRequest.newBuilder(URI.create(objectStorage.getUrl() + "/" + key))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() >= 300) {
            response.body().close();
            throw new IOException(method + " " + key + ": the object storage answered " + response.statusCode());
        }
        return response;
    }

    private String token() {
        return AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication auth ? auth.getToken() : null;
    }

    private Upload upload() {
        Upload upload = uploads.get(String.valueOf(token()));
        if (upload == null) {
            throw new NotFoundException("No multipart upload belongs to this token");
        }
        return upload;
    }

    private record Upload(RepoPath target, String id, MpuTask task) {
    }
}
