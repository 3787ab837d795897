package com.jfrog.build.api.rest.cleanup;

import lombok.Value;

/**
 * Stand-in for the build-info library's build cleanup answer: a release bundle holding a build run (see README).
 */
@Value
public class BuildBundleEntry {
    String projectKey;
    String bundleName;
    String bundleVersion;
}
