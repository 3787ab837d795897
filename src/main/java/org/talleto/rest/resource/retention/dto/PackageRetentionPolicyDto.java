/*
 * Carries a package retention policy with Bean Validation rules that apply when it is validated.
 * The description is capped at 256 characters, though a null description passes. The
 * searchCriteria field is validated recursively through @Valid.
 */
package org.talleto.rest.resource.retention.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import lombok.Builder;

@Builder(toBuilder = true)
public record PackageRetentionPolicyDto(String key,
                                        @Size(max = 256, message = "Description length must be no more than 256 characters")
                                        String description,
                                        String cronExp,
                                        String projectKey,
                                        Integer durationInMinutes,
                                        boolean enabled,
                                        boolean skipTrashcan,
                                        @Valid
                                        PackageRetentionPolicySearchCriteriaDto searchCriteria) {
}
