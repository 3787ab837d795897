package com.jfrog.build.api.rest.cleanup;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the build-info library's build cleanup answer: one page of a build's runs and the cursor to the next (see README).
 */
@Value
public class BuildNumbersResponse {
    String repoKey;
    String buildName;
    List<BuildNumberEntry> buildNumbers;
    long nextStartedAfter;
}
