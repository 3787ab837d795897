/*
 * Search criteria for builds cleanup: which projects and builds to include, and a maximum age
 * given in months or days. The compact constructor supplies a default age when neither is given,
 * so every instance has at least one age field set, including instances Jackson builds from JSON.
 */
package org.talleto.rest.resource.cleanup.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.constraints.PositiveOrZero;

import java.util.List;

import lombok.Builder;

import org.talleto.rest.common.provider.BlockFloatToIntJsonDeserializer;

/**
 * Both age fields must be zero or more, and each is read through the custom
 * BlockFloatToIntJsonDeserializer.
 */
public record BuildsCleanupPolicySearchCriteriaDto(Boolean includeAllProjects,
                                                   List<String> includedProjects,
                                                   List<BuildsCleanupPolicySearchCriteriaDto.Builds> includedBuilds,
                                                   Boolean excludeBuildsWithReleaseBundles,
                                                   @PositiveOrZero
                                                   @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                   Integer createdBeforeInMonths,
                                                   @PositiveOrZero
                                                   @JsonDeserialize(using = BlockFloatToIntJsonDeserializer.class)
                                                   Integer createdBeforeInDays) {

    // If all time fields are null, the user intends to leave it all to default
    private static final int DEFAULT_DAYS = 730; // 2 years

    /**
     * Example: months 3 with days null stays unchanged, while both null gives days 730 and months
     * null. Validation runs after construction, so the default is what gets validated.
     */
    public BuildsCleanupPolicySearchCriteriaDto {
        if (isAllNull(createdBeforeInDays, createdBeforeInMonths)) {
            createdBeforeInDays = DEFAULT_DAYS;
        }
    }

    /**
     * Returns true for an empty argument list.
     */
    private boolean isAllNull(Integer... values) {
        for (Integer value : values) {
            if (value != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identifies one build by its name together with its project key.
     */
    @Builder(toBuilder = true)
    public record Builds(String name, String projectKey) {
    }
}
