package com.jfrog.build.model;

import lombok.Value;

/**
 * Stand-in for the build-info library's search row: a build name and its build-info repository (see README).
 */
@Value
public class BuildNameAndRepo {
    String name;
    String repo;
}
