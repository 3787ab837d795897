/*
 * Converts package archive policies between their REST DTO form and the domain model, in both
 * directions, with each method static and stateless. fromDto builds the config (trashcan flag,
 * duration, search criteria) first and then wraps it in a policy whose type is always ARCHIVE and
 * item type always PACKAGE, whatever the DTO says. toDto and toViewDto share one base builder and
 * differ only in their criteria: the view form also carries reposWithStatus. Search criteria use
 * the retention-policy criteria DTO type, and defaults for stage inclusion and package versions
 * are applied in both directions; folder paths are trimmed only when reading from a DTO.
 */
package org.talleto.rest.services.archive.mapper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.policy.PackagePolicySearchCriteria;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.archive.packages.PackageArchivePolicy;
import org.talleto.policy.archive.packages.PackageArchivePolicyConfig;
import org.talleto.rest.resource.archive.dto.PackageArchivePolicyDto;
import org.talleto.rest.resource.retention.dto.PackageRetentionPolicySearchCriteriaDto;
import org.talleto.util.CollectionUtils;
import org.springframework.lang.NonNull;

/**
 * Mapper (facade) between the Package Archive Policy DTO and Model
 */
public final class PackageArchivePolicyDtoMapper {

    /**
     * The constructor throws, so even a reflective call cannot create an instance.
     */
    private PackageArchivePolicyDtoMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The DTO's searchCriteria must be non-null, because fromCriteriaDto reads its fields directly
     * and would throw a NullPointerException. Key, enabled flag, description and cron expression
     * are copied as given, with no checks.
     */
    public static PackageArchivePolicy fromDto(@NonNull PackageArchivePolicyDto packagePolicyDto) {
        PackageArchivePolicyConfig packageArchivePolicyConfig = PackageArchivePolicyConfig.builder()
                .skipTrashcan(packagePolicyDto.skipTrashcan())
                .durationInMinutes(packagePolicyDto.durationInMinutes())
                .searchCriteria(fromCriteriaDto(packagePolicyDto.searchCriteria()))
                .build();

        return PackageArchivePolicy.builder()
                .key(packagePolicyDto.key())
                .type(PolicyType.ARCHIVE)
                .itemType(PolicyItemType.PACKAGE)
                .config(packageArchivePolicyConfig)
                .enabled(packagePolicyDto.enabled())
                .description(packagePolicyDto.description())
                .cronExp(packagePolicyDto.cronExp())
                .build();
    }

    /**
     * Holds the fields that toDto and toViewDto share, and leaves searchCriteria unset so each
     * caller can supply its own form. The policy's config must be non-null, since skipTrashcan and
     * durationInMinutes are read from it.
     */
    private static PackageArchivePolicyDto.PackageArchivePolicyDtoBuilder buildBaseDtoBuilder(PackageArchivePolicy policy) {
        return PackageArchivePolicyDto.builder()
                .key(policy.getKey())
                .skipTrashcan(policy.getConfig().skipTrashcan())
                .durationInMinutes(policy.getConfig().durationInMinutes())
                .description(policy.getDescription())
                .enabled(policy.isEnabled())
                .cronExp(policy.getCronExp());
    }

    /**
     * Criteria are mapped without reposWithStatus.
     */
    public static PackageArchivePolicyDto toDto(@NonNull PackageArchivePolicy policyModel) {
        return buildBaseDtoBuilder(policyModel)
                .searchCriteria(toCriteriaDto(policyModel.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Same as toDto, except the criteria also carry the model's reposWithStatus.
     */
    public static PackageArchivePolicyDto toViewDto(@NonNull PackageArchivePolicy policyModel) {
        return buildBaseDtoBuilder(policyModel)
                .searchCriteria(toViewCriteriaDto(policyModel.getConfig().searchCriteria()))
                .build();
    }

    /**
     * Copies every shared criteria field and applies the same defaults as fromCriteriaDto on the
     * way out. A stored model with null version lists therefore comes back as ["**"] included and
     * [] excluded, and includeAllStages may come back true. Folder paths are passed through
     * untrimmed.
     */
    private static PackageRetentionPolicySearchCriteriaDto.PackageRetentionPolicySearchCriteriaDtoBuilder buildBaseCriteriaDto(PackagePolicySearchCriteria criteria) {
        return PackageRetentionPolicySearchCriteriaDto.builder()
                .repos(criteria.getRepos())
                .excludedRepos(criteria.getExcludedRepos())
                .includedPackages(criteria.getIncludedPackages())
                .excludedPackages(criteria.getExcludedPackages())
                .includeAllProjects(criteria.getIncludeAllProjects())
                .includedProjects(criteria.getIncludedProjects())
                .includeAllStages(determineIncludeAllStages(criteria.getIncludeAllStages(), criteria.getIncludedStages()))
                .includedStages(criteria.getIncludedStages())
                .packageTypes(criteria.getPackageTypes())
                .createdBeforeInMonths(criteria.getCreatedBeforeInMonths())
                .lastDownloadedBeforeInMonths(criteria.getLastDownloadedBeforeInMonths())
                .createdBeforeInDays(criteria.getCreatedBeforeInDays())
                .lastDownloadedBeforeInDays(criteria.getLastDownloadedBeforeInDays())
                .includedProperties(criteria.getIncludedProperties())
                .excludedProperties(criteria.getExcludedProperties())
                .keepLastNVersions(criteria.getKeepLastNVersions())
                .includedPackageVersions(addIncludedPackageVersions(criteria.getIncludedPackageVersions()))
                .excludedPackageVersions(addExcludedPackageVersions(criteria.getExcludedPackageVersions()))
                .includedFolderPaths(criteria.getIncludedFolderPaths())
                .excludedFolderPaths(criteria.getExcludedFolderPaths());
    }

    public static PackageRetentionPolicySearchCriteriaDto toCriteriaDto(PackagePolicySearchCriteria criteria) {
        return buildBaseCriteriaDto(criteria).build();
    }

    public static PackageRetentionPolicySearchCriteriaDto toViewCriteriaDto(PackagePolicySearchCriteria criteria) {
        return buildBaseCriteriaDto(criteria)
                .reposWithStatus(criteria.getReposWithStatus())
                .build();
    }

    /**
     * reposWithStatus is never read from the DTO, so it cannot be set through this path. Both the
     * day-based and the month-based age fields are copied, and neither takes precedence here.
     */
    public static PackagePolicySearchCriteria fromCriteriaDto(PackageRetentionPolicySearchCriteriaDto criteriaDto) {
        return PackagePolicySearchCriteria.builder()
                .repos(criteriaDto.repos())
                .excludedRepos(criteriaDto.excludedRepos())
                .includedPackages(criteriaDto.includedPackages())
                .excludedPackages(criteriaDto.excludedPackages())
                .includeAllProjects(criteriaDto.includeAllProjects())
                .includedProjects(criteriaDto.includedProjects())
                .includeAllStages(determineIncludeAllStages(criteriaDto.includeAllStages(), criteriaDto.includedStages()))
                .includedStages(criteriaDto.includedStages())
                .packageTypes(criteriaDto.packageTypes())
                .keepLastNVersions(criteriaDto.keepLastNVersions())
                .createdBeforeInDays(criteriaDto.createdBeforeInDays())
                .lastDownloadedBeforeInDays(criteriaDto.lastDownloadedBeforeInDays())
                .createdBeforeInMonths(criteriaDto.createdBeforeInMonths())
                .lastDownloadedBeforeInMonths(criteriaDto.lastDownloadedBeforeInMonths())
                .includedProperties(criteriaDto.includedProperties())
                .excludedProperties(criteriaDto.excludedProperties())
                .includedPackageVersions(addIncludedPackageVersions(criteriaDto.includedPackageVersions()))
                .excludedPackageVersions(addExcludedPackageVersions(criteriaDto.excludedPackageVersions()))
                .includedFolderPaths(trimFolderPaths(criteriaDto.includedFolderPaths()))
                .excludedFolderPaths(trimFolderPaths(criteriaDto.excludedFolderPaths()))
                .build();
    }

    /**
     * A null list becomes an immutable empty list; any non-null list, including an empty one, is
     * returned as the same instance.
     */
    private static List<String> addExcludedPackageVersions(List<String> excludedPackageVersions) {
        return excludedPackageVersions != null ? excludedPackageVersions : List.of();
    }

    /**
     * Null or empty both become the immutable list ["**"]; for example [] gives ["**"], while
     * ["1.*"] is returned unchanged.
     */
    private static List<String> addIncludedPackageVersions(List<String> includedPackageVersions) {
        return includedPackageVersions != null && !includedPackageVersions.isEmpty() ?
                includedPackageVersions : List.of("**");
    }

    /**
     * Null stays null rather than becoming empty, so absent and empty sets stay distinct. Null
     * entries are dropped and the others trimmed into a new set, so {" a", "a "} becomes {"a"}. A
     * blank entry trims to "" and is kept, and the result's order is not defined.
     */
    private static Set<String> trimFolderPaths(Set<String> paths) {
        if (paths == null) {
            return null;
        }
        return paths.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    /**
     * The result is TRUE only when the flag is null and the stage list is null or empty. An
     * explicit FALSE stays FALSE even with no stages, and null with stages ["dev"] stays null.
     */
    private static Boolean determineIncludeAllStages(Boolean includeAllStages, List<String> includeStages) {
        return (includeAllStages == null && CollectionUtils.isNullOrEmpty(includeStages)) ? Boolean.TRUE : includeAllStages;
    }
}
