package com.jfrog.build.model;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the build-info library's outcome of deleting a build run: the artifacts it had, those deleted (with a dry run: those that would be) (see README).
 */
@Value
public class BuildDeleteNumberResult {
    Status status;
    int totalArtifactsCount;
    int deletedArtifactsCount;
    List<String> deletedArtifacts;

    public enum Status {
        SUCCESS, FAILURE_BUILD_INFO, FAILURE_ARTIFACTS
    }
}
