/*
 * Converts release bundle cleanup policies between the REST DTO and the domain
 * BundleCleanupPolicy, in both directions. fromDto builds a config holding only the duration and
 * the criteria from fromCriteriaDto, then wraps it with fixed CLEANUP and RELEASE_BUNDLE types.
 * toDto flattens the config back onto the DTO and delegates the criteria to toCriteriaDto. No
 * skipTrashcan or deleteArtifacts value is mapped in either direction.
 */
package org.talleto.rest.services.cleanup.mapper;

import lombok.experimental.UtilityClass;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicy;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicyConfig;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicySearchCriteria;
import org.talleto.rest.resource.cleanup.dto.ReleaseBundleCleanupPolicyDto;
import org.talleto.rest.resource.cleanup.dto.ReleaseBundleCleanupPolicySearchCriteriaDto;
import org.springframework.lang.NonNull;

@UtilityClass
public class ReleaseBundleCleanupPolicyDtoMapper {

    /**
     * Type and item type are set here rather than taken from the DTO, so the DTO's itemType is not
     * read. The DTO's searchCriteria must be non-null for fromCriteriaDto to dereference it.
     */
    public BundleCleanupPolicy fromDto(@NonNull ReleaseBundleCleanupPolicyDto dto) {
        BundleCleanupPolicyConfig releaseBundleCleanupPolicyConfig = BundleCleanupPolicyConfig.builder()
                .durationInMinutes(dto.durationInMinutes())
                .searchCriteria(fromCriteriaDto(dto.searchCriteria()))
                .build();

        return BundleCleanupPolicy.builder()
                .key(dto.key())
                .type(PolicyType.CLEANUP)
                .itemType(PolicyItemType.RELEASE_BUNDLE)
                .config(releaseBundleCleanupPolicyConfig)
                .enabled(dto.enabled())
                .description(dto.description())
                .cronExp(dto.cronExp())
                .build();
    }

    /**
     * releaseBundles must be non-null because it is streamed. Each entry keeps its name and
     * projectKey, and Stream.toList returns an unmodifiable list, which is empty for an empty
     * input.
     */
    public BundleCleanupPolicySearchCriteria fromCriteriaDto(ReleaseBundleCleanupPolicySearchCriteriaDto criteriaDto) {
        return BundleCleanupPolicySearchCriteria.builder()
                .includeAllProjects(criteriaDto.includeAllProjects())
                .includedProjects(criteriaDto.includedProjects())
                .excludePromotedEnvironments(criteriaDto.excludePromotedEnvironments())
                .createdBeforeInMonths(criteriaDto.createdBeforeInMonths())
                .createdBeforeInDays(criteriaDto.createdBeforeInDays())
                .releaseBundles(
                        criteriaDto.releaseBundles().stream()
                                .map(bundleDto -> BundleCleanupPolicySearchCriteria.ReleaseBundle.builder()
                                        .name(bundleDto.name())
                                        .projectKey(bundleDto.projectKey())
                                        .build())
                                .toList())
                .build();
    }

    /**
     * itemType goes out as the enum's code. The config and its search criteria must be present,
     * since both are dereferenced.
     */
    public ReleaseBundleCleanupPolicyDto toDto(@NonNull BundleCleanupPolicy policy) {
        return ReleaseBundleCleanupPolicyDto.builder()
                .key(policy.getKey())
                .itemType(policy.getItemType().getCode())
                .durationInMinutes(policy.getConfig().durationInMinutes())
                .description(policy.getDescription())
                .enabled(policy.isEnabled())
                .cronExp(policy.getCronExp())
                .searchCriteria(toCriteriaDto(policy.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Reverse of fromCriteriaDto over the same six fields, turning each domain ReleaseBundle into
     * a DTO ReleaseBundle with the same name and projectKey. A null releaseBundles list fails when
     * it is streamed.
     */
    public ReleaseBundleCleanupPolicySearchCriteriaDto toCriteriaDto(BundleCleanupPolicySearchCriteria criteria) {
        return ReleaseBundleCleanupPolicySearchCriteriaDto.builder()
                .includeAllProjects(criteria.includeAllProjects())
                .includedProjects(criteria.includedProjects())
                .excludePromotedEnvironments(criteria.excludePromotedEnvironments())
                .createdBeforeInMonths(criteria.createdBeforeInMonths())
                .createdBeforeInDays(criteria.createdBeforeInDays())
                .releaseBundles(
                        criteria.releaseBundles().stream()
                                .map(bundle -> ReleaseBundleCleanupPolicySearchCriteriaDto.ReleaseBundle.builder()
                                        .name(bundle.name())
                                        .projectKey(bundle.projectKey())
                                        .build())
                                .toList())
                .build();
    }
}
