/*
 * An immutable JSON body for searching packages to clean up. It names repositories, packages,
 * projects, stages, package types, package versions, folder paths and properties to include or
 * exclude, age limits in months and days, keepLastNVersions, and a map of repositories to a status
 * string. Every field is a reference type, so a field left out of the JSON stays null. The five
 * Integer fields go through BlockFloatToIntJsonDeserializer, so createdBeforeInMonths given as 6.5
 * fails deserialization rather than becoming 6.
 */
package org.talleto.rest.resource.cleanup.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;

import org.talleto.rest.common.provider.BlockFloatToIntJsonDeserializer;
import org.talleto.rest.resource.cleanup.ValidPolicySearchCriteria;

@Builder(toBuilder = true)
@ValidPolicySearchCriteria(threshold = 2)
public record PackageCleanupPolicySearchCriteriaDto(List<String> repos,
                                                    List<String> excludedRepos,
                                                    List<String> includedPackages,
                                                    List<String> excludedPackages,
                                                    Boolean includeAllProjects,
                                                    List<String> includedProjects,
                                                    Boolean includeAllStages,
                                                    List<String> includedStages,
                                                    List<String> packageTypes,
                                                    @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                    Integer createdBeforeInMonths,
                                                    @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                    Integer lastDownloadedBeforeInMonths,
                                                    Map<String, List<String>> includedProperties,
                                                    Map<String, List<String>> excludedProperties,
                                                    @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                    Integer createdBeforeInDays,
                                                    @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                    Integer lastDownloadedBeforeInDays,
                                                    @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                    Integer keepLastNVersions,
                                                    List<String> includedPackageVersions,
                                                    List<String> excludedPackageVersions,
                                                    Set<String> includedFolderPaths,
                                                    Set<String> excludedFolderPaths,
                                                    Map<String, String> reposWithStatus) {
}
