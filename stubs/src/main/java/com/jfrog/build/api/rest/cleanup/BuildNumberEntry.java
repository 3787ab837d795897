package com.jfrog.build.api.rest.cleanup;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the build-info library's build cleanup answer: a build run, its start time (epoch milliseconds), creator and release bundles (see README).
 */
@Value
public class BuildNumberEntry {
    String buildNumber;
    long started;
    String createdBy;
    List<BuildBundleEntry> bundles;
}
