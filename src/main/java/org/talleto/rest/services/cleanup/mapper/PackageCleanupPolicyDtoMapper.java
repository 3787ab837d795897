/*
 * Converts package cleanup policies and their search criteria between REST DTOs and the domain
 * PackageCleanupPolicy. fromDto builds the config through fromCriteriaDto and wraps it with fixed
 * CLEANUP and PACKAGE types. toDto and toViewDto share buildBaseDtoBuilder and differ only in
 * which criteria mapper they call. Both criteria directions apply the same defaults for
 * include-all-stages and package versions. Folder paths are trimmed only on the way in, and only
 * the view variant copies reposWithStatus.
 */
package org.talleto.rest.services.cleanup.mapper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.talleto.policy.PackagePolicySearchCriteria;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicyConfig;
import org.talleto.rest.resource.cleanup.dto.PackageCleanupPolicyDto;
import org.talleto.rest.resource.cleanup.dto.PackageCleanupPolicySearchCriteriaDto;
import org.springframework.lang.NonNull;

import static java.lang.Boolean.TRUE;
import static org.talleto.util.CollectionUtils.isNullOrEmpty;

@UtilityClass
public class PackageCleanupPolicyDtoMapper {

    /**
     * The DTO's itemType is not read; the domain policy is always a CLEANUP policy for PACKAGE
     * items.
     */
    public PackageCleanupPolicy fromDto(@NonNull PackageCleanupPolicyDto dto) {
        PackageCleanupPolicyConfig packageCleanupPolicyConfig = PackageCleanupPolicyConfig.builder()
                .skipTrashcan(dto.skipTrashcan())
                .durationInMinutes(dto.durationInMinutes())
                .searchCriteria(fromCriteriaDto(dto.searchCriteria()))
                .build();

        return PackageCleanupPolicy.builder()
                .key(dto.key())
                .type(PolicyType.CLEANUP)
                .itemType(PolicyItemType.PACKAGE)
                .config(packageCleanupPolicyConfig)
                .enabled(dto.enabled())
                .description(dto.description())
                .cronExp(dto.cronExp())
                .build();
    }

    /**
     * Returns an unfinished builder with every policy field except searchCriteria set, so each
     * caller can add its own criteria mapping before calling build().
     */
    private PackageCleanupPolicyDto.PackageCleanupPolicyDtoBuilder buildBaseDtoBuilder(PackageCleanupPolicy policy) {
        return PackageCleanupPolicyDto.builder()
                .key(policy.getKey())
                .itemType(policy.getItemType().getCode())
                .skipTrashcan(policy.getConfig().skipTrashcan())
                .durationInMinutes(policy.getConfig().durationInMinutes())
                .description(policy.getDescription())
                .enabled(policy.isEnabled())
                .cronExp(policy.getCronExp());
    }

    public PackageCleanupPolicyDto toDto(@NonNull PackageCleanupPolicy policy) {
        return buildBaseDtoBuilder(policy)
                .searchCriteria(toCriteriaDto(policy.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Identical to toDto except that the criteria go through toViewCriteriaDto, so they also carry
     * reposWithStatus.
     */
    public PackageCleanupPolicyDto toViewDto(@NonNull PackageCleanupPolicy policy) {
        return buildBaseDtoBuilder(policy)
                .searchCriteria(toViewCriteriaDto(policy.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Copies the criteria onto a DTO builder without calling build. It applies the stage and
     * version defaults, so outgoing DTOs never carry null version lists and report
     * include-all-stages as TRUE when nothing narrows the stages. Folder paths are copied as
     * stored, untrimmed.
     */
    private PackageCleanupPolicySearchCriteriaDto.PackageCleanupPolicySearchCriteriaDtoBuilder buildBaseCriteriaDto(
            PackagePolicySearchCriteria criteria) {
        return PackageCleanupPolicySearchCriteriaDto.builder()
                .repos(criteria.getRepos())
                .excludedRepos(criteria.getExcludedRepos())
                .includedPackages(criteria.getIncludedPackages())
                .excludedPackages(criteria.getExcludedPackages())
                .includeAllProjects(criteria.getIncludeAllProjects())
                .includedProjects(criteria.getIncludedProjects())
                .includeAllStages(determineIncludeAllStages(
                        criteria.getIncludeAllStages(),
                        criteria.getIncludedStages()))
                .includedStages(criteria.getIncludedStages())
                .packageTypes(criteria.getPackageTypes())
                .createdBeforeInMonths(criteria.getCreatedBeforeInMonths())
                .lastDownloadedBeforeInMonths(criteria.getLastDownloadedBeforeInMonths())
                .includedProperties(criteria.getIncludedProperties())
                .excludedProperties(criteria.getExcludedProperties())
                .createdBeforeInDays(criteria.getCreatedBeforeInDays())
                .lastDownloadedBeforeInDays(criteria.getLastDownloadedBeforeInDays())
                .keepLastNVersions(criteria.getKeepLastNVersions())
                .includedPackageVersions(addIncludedPackageVersions(criteria.getIncludedPackageVersions()))
                .excludedPackageVersions(addExcludedPackageVersions(criteria.getExcludedPackageVersions()))
                .includedFolderPaths(criteria.getIncludedFolderPaths())
                .excludedFolderPaths(criteria.getExcludedFolderPaths());
    }

    public PackageCleanupPolicySearchCriteriaDto toCriteriaDto(PackagePolicySearchCriteria criteria) {
        return buildBaseCriteriaDto(criteria).build();
    }

    /**
     * Adds reposWithStatus, which toCriteriaDto leaves unset, on top of the shared base mapping.
     */
    public PackageCleanupPolicySearchCriteriaDto toViewCriteriaDto(PackagePolicySearchCriteria criteria) {
        return buildBaseCriteriaDto(criteria)
                .reposWithStatus(criteria.getReposWithStatus())
                .build();
    }

    /**
     * Inbound counterpart of buildBaseCriteriaDto with the same defaults, plus trimming of both
     * folder-path sets. reposWithStatus is not read from the DTO.
     */
    public PackagePolicySearchCriteria fromCriteriaDto(PackageCleanupPolicySearchCriteriaDto criteriaDto) {
        return PackagePolicySearchCriteria.builder()
                .repos(criteriaDto.repos())
                .excludedRepos(criteriaDto.excludedRepos())
                .includedPackages(criteriaDto.includedPackages())
                .excludedPackages(criteriaDto.excludedPackages())
                .includeAllProjects(criteriaDto.includeAllProjects())
                .includedProjects(criteriaDto.includedProjects())
                .includeAllStages(determineIncludeAllStages(
                        criteriaDto.includeAllStages(),
                        criteriaDto.includedStages()))
                .includedStages(criteriaDto.includedStages())
                .packageTypes(criteriaDto.packageTypes())
                .keepLastNVersions(criteriaDto.keepLastNVersions())
                .includedProperties(criteriaDto.includedProperties())
                .lastDownloadedBeforeInMonths(criteriaDto.lastDownloadedBeforeInMonths())
                .createdBeforeInMonths(criteriaDto.createdBeforeInMonths())
                .lastDownloadedBeforeInDays(criteriaDto.lastDownloadedBeforeInDays())
                .createdBeforeInDays(criteriaDto.createdBeforeInDays())
                .excludedProperties(criteriaDto.excludedProperties())
                .includedPackageVersions(addIncludedPackageVersions(criteriaDto.includedPackageVersions()))
                .excludedPackageVersions(addExcludedPackageVersions(criteriaDto.excludedPackageVersions()))
                .includedFolderPaths(trimFolderPaths(criteriaDto.includedFolderPaths()))
                .excludedFolderPaths(trimFolderPaths(criteriaDto.excludedFolderPaths()))
                .build();
    }

    /**
     * A null exclusion list becomes an empty list, while an empty list passes through unchanged,
     * so excluded versions are never null after mapping.
     */
    private List<String> addExcludedPackageVersions(List<String> excludedPackageVersions) {
        return excludedPackageVersions != null ? excludedPackageVersions : List.of();
    }

    /**
     * Unlike exclusions, both null and empty become the one-element list ["**"]. For example, an
     * empty includedPackageVersions is stored as ["**"], while a non-empty list such as ["1.0"] is
     * kept as is.
     */
    private List<String> addIncludedPackageVersions(List<String> includedPackageVersions) {
        return includedPackageVersions != null && !includedPackageVersions.isEmpty() ?
                includedPackageVersions : List.of("**");
    }

    /**
     * Null stays null, so an absent set remains absent. Null entries are dropped and the rest are
     * trimmed. Because the results go into a set, entries that differ only in surrounding spaces
     * merge, so {" a/b", "a/b "} becomes {"a/b"}.
     */
    private Set<String> trimFolderPaths(Set<String> paths) {
        if (paths == null) {
            return null;
        }
        return paths.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    /**
     * Defaults to TRUE only when the flag is null and the stage list passes isNullOrEmpty.
     * Otherwise the given flag is returned unchanged, so FALSE stays FALSE, and a null flag with
     * stages ["dev"] stays null.
     */
    private Boolean determineIncludeAllStages(Boolean includeAllStages, List<String> includeStages) {
        return (includeAllStages == null && isNullOrEmpty(includeStages)) ? TRUE : includeAllStages;
    }

}
