/*
 * Immutable set of filters for package policies, read from JSON through its Lombok builder because
 * of @Jacksonized; any field left out of the JSON stays null. Numeric and flag fields are boxed,
 * so an absent value stays distinct from zero or false.
 */
package org.talleto.policy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/**
 * Picks the packages and versions a package policy acts on.
 */
@Getter
@Builder
@Jacksonized
public class PackagePolicySearchCriteria {

    private final List<String> repos;
    private final List<String> excludedRepos;
    private final List<String> includedPackages;
    private final List<String> excludedPackages;
    private final Boolean includeAllProjects;
    private final List<String> includedProjects;
    private final Boolean includeAllStages;
    private final List<String> includedStages;
    private final List<String> packageTypes;
    private final Integer createdBeforeInMonths;
    private final Integer lastDownloadedBeforeInMonths;
    private final Map<String, List<String>> includedProperties;
    private final Map<String, List<String>> excludedProperties;
    private final Integer createdBeforeInDays;
    private final Integer lastDownloadedBeforeInDays;
    private final Integer keepLastNVersions;
    private final List<String> includedPackageVersions;
    private final List<String> excludedPackageVersions;
    /**
     * Sets, so a folder path repeated in the JSON collapses to one entry.
     */
    private final Set<String> includedFolderPaths;
    private final Set<String> excludedFolderPaths;
    private final Map<String, String> reposWithStatus;
}
