package com.jfrog.build.model;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the build-info library's search row: a build run, its start time (epoch milliseconds), creator and release bundles (see README).
 */
@Value
public class BuildNumberRecord {
    String buildNumber;
    long started;
    String createdBy;
    List<BuildNumberBundleRecord> bundles;
}
