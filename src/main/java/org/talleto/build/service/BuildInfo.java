package org.talleto.build.service;

import java.util.List;
import java.util.Objects;

import com.jfrog.build.util.BuildInfoUtils;

/**
 * A stored build-info.
 *
 * @param started   the start time, {@link BuildInfoUtils#BUILD_TIME}
 * @param artifacts the build's artifacts, each {@code <repoKey>/<path>}
 */
public record BuildInfo(String name, String number, String started, String createdBy, List<String> artifacts) {

    public BuildInfo {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(number, "number");
        BuildInfoUtils.parseBuildTime(started);
        artifacts = Objects.requireNonNullElse(artifacts, List.of());
    }

    public long startedMillis() {
        return BuildInfoUtils.parseBuildTime(started);
    }
}
