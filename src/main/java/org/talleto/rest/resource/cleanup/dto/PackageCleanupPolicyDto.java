/*
 * Immutable request body for package cleanup policy create and update calls. The description is
 * limited to 256 characters, and the nested search criteria are validated through @Valid.
 */
package org.talleto.rest.resource.cleanup.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import lombok.Builder;

/**
 * toBuilder lets callers copy an instance and replace selected fields.
 */
@Builder(toBuilder = true)
public record PackageCleanupPolicyDto(String key,
                                      @Size(max = 256, message = "Description length must be no more than 256 characters") String description,
                                      String cronExp,
                                      String projectKey,
                                      String itemType,
                                      Integer durationInMinutes,
                                      boolean enabled,
                                      boolean skipTrashcan,
                                      @Valid PackageCleanupPolicySearchCriteriaDto searchCriteria) {
}
