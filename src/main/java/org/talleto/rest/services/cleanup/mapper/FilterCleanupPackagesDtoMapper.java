/*
 * Turns a packages cleanup filter DTO into the domain FilterCleanupPackages. It copies the
 * property and threshold, and maps each packages entry through fromFilterPackageDto, which keeps
 * just its path.
 */
package org.talleto.rest.services.cleanup.mapper;

import lombok.experimental.UtilityClass;

import org.talleto.policy.cleanup.packages.FilterCleanupPackages;
import org.talleto.policy.cleanup.packages.FilterPackage;
import org.talleto.rest.resource.cleanup.dto.PackagesCleanupFilterDto;
import org.talleto.rest.resource.cleanup.dto.PackagesDto;
import org.springframework.lang.NonNull;

@UtilityClass
public class FilterCleanupPackagesDtoMapper {

    /**
     * dto.packages() must be non-null since it is streamed, and the resulting list comes from
     * Stream.toList, so it is unmodifiable.
     */
    public FilterCleanupPackages fromDto(@NonNull PackagesCleanupFilterDto dto) {
        return FilterCleanupPackages.builder()
                .property(dto.property())
                .propertyThreshold(dto.propertyThreshold())
                .packages(dto.packages().stream().map(FilterCleanupPackagesDtoMapper::fromFilterPackageDto).toList())
                .build();
    }

    public FilterPackage fromFilterPackageDto(@NonNull PackagesDto dto) {
        return FilterPackage.builder()
                .path(dto.path())
                .build();
    }
}
