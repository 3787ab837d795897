/*
 * Converts build cleanup policies between their REST DTO form and the domain BuildCleanupPolicy,
 * in both directions. fromDto first assembles the nested config, delegating the search criteria to
 * fromCriteriaDto, and then wraps that config in the policy. toDto reverses this, flattening the
 * config fields back onto the DTO and delegating the criteria to toCriteriaDto. The methods keep
 * no state, and Lombok's UtilityClass makes them static.
 */
package org.talleto.rest.services.cleanup.mapper;

import lombok.experimental.UtilityClass;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicy;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicyConfig;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicySearchCriteria;
import org.talleto.rest.resource.cleanup.dto.BuildsCleanupPolicyDto;
import org.talleto.rest.resource.cleanup.dto.BuildsCleanupPolicySearchCriteriaDto;
import org.springframework.lang.NonNull;

@UtilityClass
public class BuildsCleanupPolicyDtoMapper {

    /**
     * Type and item type are fixed to CLEANUP and BUILD rather than read from the DTO, so the
     * DTO's itemType value never reaches the policy. A DTO with a null searchCriteria fails inside
     * fromCriteriaDto when that object is dereferenced.
     */
    public BuildCleanupPolicy fromDto(@NonNull BuildsCleanupPolicyDto dto) {
        BuildCleanupPolicyConfig buildsCleanupPolicyConfig = BuildCleanupPolicyConfig.builder()
                .durationInMinutes(dto.durationInMinutes())
                .deleteArtifacts(dto.deleteArtifacts())
                .skipTrashcan(dto.skipTrashcan())
                .searchCriteria(fromCriteriaDto(dto.searchCriteria()))
                .build();

        return BuildCleanupPolicy
                .builder()
                .key(dto.key())
                .type(PolicyType.CLEANUP)
                .itemType(PolicyItemType.BUILD)
                .config(buildsCleanupPolicyConfig)
                .enabled(dto.enabled())
                .description(dto.description())
                .cronExp(dto.cronExp())
                .build();
    }

    /**
     * includedBuilds must be non-null because it is streamed directly. Each entry becomes a domain
     * Build with the same name and projectKey, collected with Stream.toList, which yields an
     * unmodifiable list. An empty list maps to an empty list.
     */
    public BuildCleanupPolicySearchCriteria fromCriteriaDto(BuildsCleanupPolicySearchCriteriaDto criteriaDto) {
        return BuildCleanupPolicySearchCriteria
                .builder()
                .includeAllProjects(criteriaDto.includeAllProjects())
                .includedProjects(criteriaDto.includedProjects())
                .includedBuilds(criteriaDto.includedBuilds().stream().map(buildDto ->
                        BuildCleanupPolicySearchCriteria.Build
                                .builder()
                                .name(buildDto.name())
                                .projectKey(buildDto.projectKey())
                                .build())
                        .toList())
                .excludeBuildsWithReleaseBundles(criteriaDto.excludeBuildsWithReleaseBundles())
                .createdBeforeInMonths(criteriaDto.createdBeforeInMonths())
                .createdBeforeInDays(criteriaDto.createdBeforeInDays())
                .build();
    }

    /**
     * itemType is written as the enum's code rather than its name. The policy's config and its
     * search criteria must be non-null, since both are dereferenced.
     */
    public BuildsCleanupPolicyDto toDto(@NonNull BuildCleanupPolicy policy) {
        return BuildsCleanupPolicyDto
                .builder()
                .key(policy.getKey())
                .itemType(policy.getItemType().getCode())
                .skipTrashcan(policy.getConfig().skipTrashcan())
                .deleteArtifacts(policy.getConfig().deleteArtifacts())
                .durationInMinutes(policy.getConfig().durationInMinutes())
                .description(policy.getDescription())
                .enabled(policy.isEnabled())
                .cronExp(policy.getCronExp())
                .searchCriteria(toCriteriaDto(policy.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Mirrors fromCriteriaDto over the same fields, turning each domain Build into a DTO Builds
     * entry with the same name and projectKey. A null includedBuilds list fails when it is
     * streamed.
     */
    public BuildsCleanupPolicySearchCriteriaDto toCriteriaDto(BuildCleanupPolicySearchCriteria criteria) {
        return BuildsCleanupPolicySearchCriteriaDto
                .builder()
                .includeAllProjects(criteria.includeAllProjects())
                .includedProjects(criteria.includedProjects())
                .includedBuilds(criteria.includedBuilds().stream().map(includedBuild ->
                        BuildsCleanupPolicySearchCriteriaDto.Builds
                                .builder()
                                .name(includedBuild.name())
                                .projectKey(includedBuild.projectKey())
                                .build())
                        .toList())
                .excludeBuildsWithReleaseBundles(criteria.excludeBuildsWithReleaseBundles())
                .createdBeforeInDays(criteria.createdBeforeInDays())
                .createdBeforeInMonths(criteria.createdBeforeInMonths())
                .build();
    }
}
