package org.talleto.livelogs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.rest.exception.NotFoundException;

/**
 * Serves the server's own log files ({@code *.log} of the home's {@code logs/}) to polling clients: each answer
 * carries the text after the position the client already has and the new position.
 */
@Service
public class LiveLogsService {

    private static final int MAX_CHUNK_BYTES = 1024 * 1024;

    public record LiveLogsConfig(List<String> logs) {
    }

    /**
     * @param fileSize the position to ask for next
     */
    public record LiveLogsData(String logContent, long fileSize) {
    }

    public void assertLiveLogsFeatureIsEnabled() {
        if (!ConstantValues.liveLogsEnabled.getBoolean()) {
            throw new ForbiddenException("The live logs feature is disabled");
        }
    }

    public LiveLogsConfig getLiveLogsConfig() {
        String[] names = ArtifactoryHome.get().getLogsDir().list((dir, name) -> name.endsWith(".log"));
        return new LiveLogsConfig(names == null ? List.of() : Arrays.stream(names).sorted().toList());
    }

    public void assertCanGetLogData(String selectedLog) {
        assertLiveLogsFeatureIsEnabled();
        if (!getLiveLogsConfig().logs().contains(selectedLog)) {
            throw new NotFoundException("No log file " + selectedLog);
        }
    }

    /**
     * Reads at most 1 MiB from {@code lastPointer}; from the start when the file is shorter (it was rolled over).
     */
    public LiveLogsData getLiveLogsData(String selectedLog, long lastPointer) {
        try (RandomAccessFile file = new RandomAccessFile(new File(ArtifactoryHome.get().getLogsDir(), selectedLog), "r")) {
            long from = lastPointer < 0 || lastPointer > file.length() ? 0 : lastPointer;
            byte[] bytes = new byte[(int) Math.min(MAX_CHUNK_BYTES, file.length() - from)];
            file.seek(from);
            file.readFully(bytes);
            return new LiveLogsData(new String(bytes, StandardCharsets.UTF_8), from + bytes.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
