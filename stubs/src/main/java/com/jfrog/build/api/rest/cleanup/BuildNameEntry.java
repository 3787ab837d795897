package com.jfrog.build.api.rest.cleanup;

import lombok.Value;

/**
 * Stand-in for the build-info library's build cleanup answer: a build name, its build-info repository and project (see README).
 */
@Value
public class BuildNameEntry {
    String name;
    String repo;
    String projectKey;
    String projectName;
}
