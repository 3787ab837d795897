/*
 * Carries the filters of a build-number query as a mutable bean; every field is boxed, so an unset
 * filter stays null.
 */
package org.talleto.rest.resource.build;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor's property names follow field order, so tools that bind by constructor
 * can match arguments by name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"project", "buildName", "startedBefore",
        "excludeInReleaseBundles", "startedAfter", "limit", "releaseBundlesLimit"})))
public class BuildNumbersModel {
    private String project;
    private String buildName;
    private Long startedBefore;
    private Boolean excludeInReleaseBundles;
    private Long startedAfter;
    private Long limit;
    private Long releaseBundlesLimit;
}
