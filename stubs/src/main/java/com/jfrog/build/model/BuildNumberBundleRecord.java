package com.jfrog.build.model;

import lombok.Value;

/**
 * Stand-in for the build-info library's search row: a release bundle (repository, name, version) holding a build run (see README).
 */
@Value
public class BuildNumberBundleRecord {
    String bundleRepo;
    String bundleName;
    String bundleVersion;
}
