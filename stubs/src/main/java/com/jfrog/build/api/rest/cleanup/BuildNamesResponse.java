package com.jfrog.build.api.rest.cleanup;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the build-info library's build cleanup answer: the build names found (see README).
 */
@Value
public class BuildNamesResponse {
    List<BuildNameEntry> names;
}
